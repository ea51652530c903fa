package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.RuneMark
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.stickers.Rune
import com.dalvitor.pyblock.ui.theme.moduleFrame

/**
 * Number of settled rows added per "show more" tap. The first page shows this many too.
 */
private const val COINS_PAGE = 100

/**
 * Coins panel -- every unspent output across all wallets.
 *
 * Sections: Pending (unconfirmed) and Ready (settled). Each section header shows its total.
 *
 * Coins of one wallet can be selected together; sending hands the wallet id and the selected
 * spendable UTXO `key`s to [onSend].
 */
@Composable
fun CoinsScreen(
    vm: WalletViewModel,
    wallets: List<VanityWallet>,
    onBack: () -> Unit,
    /** Called with the wallet id and the selected UTXO `key`s. */
    onSend: (walletId: String, utxoKeys: List<String>) -> Unit = { _, _ -> },
) {
    val ctx = LocalContext.current
    var coins by remember { mutableStateOf<List<UtxoInfo>>(emptyList()) }
    // Starts true so the first frame shows the placeholder.
    var loading by remember { mutableStateOf(true) }
    var refreshTick by remember { mutableIntStateOf(0) }
    // Coin whose address is being saved to the address book.
    var saveTarget by remember { mutableStateOf<UtxoInfo?>(null) }
    // Coin shown in the details sheet.
    var detail by remember { mutableStateOf<UtxoInfo?>(null) }
    // Selected UTXO keys.
    var selected by remember { mutableStateOf<List<String>>(emptyList()) }
    // Settled rows shown; grows by COINS_PAGE per "show more" tap.
    var shown by remember { mutableIntStateOf(COINS_PAGE) }
    val coinRates by BtcPrice.rates.collectAsState()

    // Load the cached rates, then refresh them.
    LaunchedEffect(Unit) {
        BtcPrice.ensureLoaded(ctx)
        BtcPrice.refresh()
    }
    // Runs again when the wallet list changes or `refreshTick` is bumped, such as after a label
    // save or a change from the details sheet. The old list stays on screen while reading.
    LaunchedEffect(wallets, refreshTick) {
        loading = true
        // Wallets are read one after another and merged, then sorted largest first. That order
        // carries into both sections and decides which settled coins fall on the first page.
        coins = wallets.flatMap { vm.node(it).unspentOutputs() }.sortedByDescending { it.valueSats }
        loading = false

        // Drop selected keys that are gone or no longer spendable.
        selected = selected.filter { key -> coins.any { it.key == key && sendable(it) } }
    }

    val pending = coins.filter { it.confirmations == 0 }
    val ready = coins.filter { it.confirmations > 0 }
    // Pending coins count as spendable unless frozen or immature. With 5,000 settled, 3,000
    // pending and 2,000 frozen sats, this is 8,000.
    val spendable = coins.filter { !it.frozen && !it.immature }.sumOf { it.valueSats }
    // Frozen immature coins are left out here, so each frozen coin is counted only in the frozen
    // total.
    val maturing = coins.filter { it.immature && !it.frozen }.sumOf { it.valueSats }
    val frozenCoins = coins.filter { it.frozen }

    // The wallet of the selected rows (null when nothing is selected).
    val selectedWallet: String? =
        coins.firstOrNull { it.key in selected }?.walletId
    // Read the rates so a price update recomposes the fiat label.
    coinRates
    val rowItem: @Composable (UtxoInfo) -> Unit = { u ->
        CoinRow(
            u,
            selected = u.key in selected,
            onSelect = {
                if (selectedWallet == null || selectedWallet == u.walletId) {
                    // Deselecting always works, even for a coin that is no longer sendable. Adding
                    // needs a sendable coin. Taps on rows of another wallet are ignored while any
                    // coin is selected, so a send never mixes wallets.
                    selected = if (u.key in selected) selected - u.key
                        else if (sendable(u)) selected + u.key else selected
                }
            },
            onSaveLabel = { saveTarget = u },
            onDetail = { detail = u },
            selectedWallet = selectedWallet,
        )
    }
    Box(Modifier.fillMaxSize().background(Sha.bg)) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Header: screen title + close control.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    ShaScreenTitle(stringResource(R.string.coins_title))
                    Spacer(Modifier.weight(1f))
                    Text("\u2715", Modifier.clickableNoRipple { Haptics.tap(); onBack() }, color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold))
                }

                // Totals: spendable on the left, frozen on the right.
                Row(Modifier.fillMaxWidth().moduleFrame(Sha.pp).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(stringResource(R.string.coins_spendable), color = Sha.pp.copy(alpha = 0.7f), style = Sha.mono(9f),
                            letterSpacing = 1.sp
                        )
                        // "%,d" groups digits by the default locale. In English, 1234567 shows as
                        // "1,234,567".
                        Text(stringResource(R.string.coins_value_sats, "%,d".format(spendable)), color = Sha.pp, style = Sha.mono(15f))
                        // Shows no fiat line when no label is returned for the amount.
                        BtcPrice.fiatLabel(spendable)?.let { Text(it, color = Sha.ppDim, style = Sha.mono(9f)) }
                        if (maturing > 0L) {
                            // Immature outputs aren't spendable yet; show their total separately.
                            Text(stringResource(R.string.coins_maturing_sats, "%,d".format(maturing)), color = Sha.warn, style = Sha.mono(9f))
                        }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(stringResource(R.string.coins_frozen), color = Sha.pp.copy(alpha = 0.7f), style = Sha.mono(9f),
                            letterSpacing = 1.sp
                        )
                        Text(
                            stringResource(R.string.coins_value_sats, "%,d".format(frozenCoins.sumOf { it.valueSats })),
                            color = Sha.pp, style = Sha.mono(15f),
                        )
                        // The frozen total always shows and reads 0 when nothing is frozen. The
                        // count line is added only when there are frozen coins.
                        if (frozenCoins.isNotEmpty()) {
                            Text(stringResource(R.string.coins_n_frozen, frozenCoins.size), color = Sha.ppDim, style = Sha.mono(9f))
                        }
                    }
                }

                if (coins.isNotEmpty()) {
                    // Selection hint.
                    Text(
                        stringResource(R.string.coins_select_hint),
                        color = Sha.ppDim,
                        style = Sha.mono(9f),
                    )
                }

                // `loading` is true on the first frame. This shows the placeholder instead of the
                // empty state before the first read ends. Later reloads keep the old rows.
                if (loading && coins.isEmpty()) {
                    // Placeholder while the first read is in flight.
                    Text(
                        "\u2026",
                        Modifier.fillMaxWidth().padding(top = 60.dp),
                        color = Sha.pp,
                        style = Sha.mono(14f),
                        textAlign = TextAlign.Center,
                    )
                } else if (coins.isEmpty()) {
                    // Empty state: rune glyph + explainer.
                    Column(
                        Modifier.fillMaxWidth().padding(top = 60.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        RuneMark(Rune.ISA, Sha.ppDim, 34.dp)
                        Text(
                            stringResource(R.string.coins_empty_full),
                            color = Sha.ppDim,
                            style = Sha.mono(12f),
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // The settled header shows only when a pending section sits above it. Without
                    // pending coins, settled rows are listed without a header.
                    if (pending.isNotEmpty()) {
                        SectionHeader(stringResource(R.string.coins_pending_section), pending.sumOf { it.valueSats }, Sha.warn)
                        pending.forEach { rowItem(it) }
                        if (ready.isNotEmpty()) SectionHeader(stringResource(R.string.coins_settled_section), ready.sumOf { it.valueSats }, Sha.pp)
                    }
                    // Settled rows are shown COINS_PAGE at a time; pending rows are always shown above.
                    ready.take(shown).forEach { rowItem(it) }
                    // With 250 settled coins, the label reads 150 more. One tap raises `shown` to
                    // 200 and the label reads 50 more. A second tap gives 300, which covers all
                    // 250, so the control goes away.
                    if (ready.size > shown) {
                        // Remembered without keys. The lambda writes through the remembered
                        // `shown` state, so every tap adds to the current count, not to a captured
                        // value.
                        val more = remember {
                            {
                                Haptics.tap()
                                shown += COINS_PAGE
                            }
                        }
                        Text(
                            stringResource(R.string.activity_show_more, ready.size - shown),
                            Modifier.fillMaxWidth().border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                                .clickableNoRipple(onClick = more)
                                .padding(vertical = 10.dp),
                            color = Sha.pp, style = Sha.mono(11f), textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // Send-selected bar at the bottom, outside the scrolling list; hidden when nothing
            // spendable is selected.
            val selectedList = coins.filter { it.key in selected && sendable(it) }
            if (selectedList.isNotEmpty()) {
                val total = selectedList.sumOf { it.valueSats }
                Column(Modifier.fillMaxWidth().background(Sha.bg.copy(alpha = 0.95f)).padding(horizontal = 20.dp, vertical = 10.dp)) {
                    // Keys are compared by equality, so the click lambda is rebuilt only when the
                    // wallet, the callback or the contents of the selected list change. A new list
                    // with the same coins reuses the old lambda.
                    val sendSelected = remember(selectedWallet, onSend, selectedList) { {
                        Haptics.tap()
                        // `selectedWallet` is null only when no selected key is in the list. In
                        // that case nothing is sent.
                        selectedWallet?.let { id ->
                            onSend(id, selectedList.map { it.key })
                        }
                        // The explicit Unit makes the block's type `() -> Unit` rather than
                        // `Unit?` from the `let`.
                        Unit
                    } }
                    Column(
                        Modifier.fillMaxWidth().background(Sha.pp)
                            .clickableNoRipple(onClick = sendSelected).padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(R.string.coins_send_selected, selectedList.size),
                            color = Sha.bg, style = Sha.mono(14f),
                            letterSpacing = 1.sp,
                        )
                        Text(
                            stringResource(R.string.coins_value_sats, "%,d".format(total)),
                            color = Sha.bg, style = Sha.mono(10f),
                        )
                    }
                }
            }
        }
    }

    // Save-to-book dialog for the coin's address.
    saveTarget?.let { u ->
        SaveToBookDialog(
            shortAddr(u.address),
            u.label,
            R.string.coins_label_title,
            { label ->
                ctx.saveAddress(u.address, label); refreshTick += 1; saveTarget = null
            },
            { saveTarget = null },
        )
    }

    // Coin details sheet.
    detail?.let { u ->
        // Show the current copy of the coin when it is still in the list.
        val live = coins.firstOrNull { it.key == u.key } ?: u
        // Falls back to the opened snapshot when the coin is no longer in the list, for example
        // after it was spent.
        CoinDetailSheet(
            live,
            { refreshTick += 1 },
            { detail = null },
        )
    }
}
