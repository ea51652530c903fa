/*
 * Lists every unspent output of the given wallets and lets the user select coins of one wallet for
 * sending, freeze them, label them and inspect them in a details sheet. CoinsScreen reads the
 * coins from each wallet's node whenever the wallet list or its refreshTick counter changes. It
 * splits them into pending and settled sections and pages the settled rows. Every write to
 * UtxoMetaStore or the address book, from a row or from CoinDetailSheet, bumps refreshTick, so the
 * list is read again and the sheet shows the reloaded copy of its coin. Selection is a list of
 * UTXO keys checked against sendable, and the send bar hands the selected wallet id and keys to
 * onSend.
 */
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
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import com.dalvitor.pyblock.data.wallet.UtxoMetaStore
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlinx.coroutines.delay
import com.dalvitor.pyblock.ui.components.CopyGlyph

/**
 * Page size for the settled section: the first 100 settled rows are drawn, and each "show more"
 * tap adds 100 more.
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
    // Context used for caching prices, for UtxoMetaStore writes and for saving addresses to the
    // address book.
    val ctx = LocalContext.current
    // All unspent outputs of all wallets, largest value first; each reload replaces the whole
    // list.
    var coins by remember { mutableStateOf<List<UtxoInfo>>(emptyList()) }
    // True until the first read completes and again during each reload. The placeholder shows only
    // while this is true and no coins are held yet, so a reload keeps the old rows on screen.
    var loading by remember { mutableStateOf(true) }
    // Bumped after any freeze, label or address-book change. It is a key of the loading effect, so
    // incrementing it reads the coins again.
    var refreshTick by remember { mutableIntStateOf(0) }
    // Coin whose address is being saved to the address book.
    var saveTarget by remember { mutableStateOf<UtxoInfo?>(null) }
    // Coin shown in the details sheet.
    var detail by remember { mutableStateOf<UtxoInfo?>(null) }
    // Selected UTXO keys.
    var selected by remember { mutableStateOf<List<String>>(emptyList()) }
    // Settled rows shown; grows by COINS_PAGE per "show more" tap.
    var shown by remember { mutableIntStateOf(COINS_PAGE) }
    // Rates collected as Compose state, so a price update recomposes the screen.
    val coinRates by BtcPrice.rates.collectAsState()

    // Load the cached rates, then refresh them.
    LaunchedEffect(Unit) {
        BtcPrice.ensureLoaded(ctx)
        BtcPrice.refresh()
    }
    // Runs on first composition and again whenever the wallet list or refreshTick changes. A new
    // run cancels a previous run that is still in flight.
    LaunchedEffect(wallets, refreshTick) {
        loading = true
        // Coins of every wallet are merged into one list and sorted by value, highest first, so
        // both sections and the paged settled list start with the largest coins.
        coins = wallets.flatMap { vm.node(it).unspentOutputs() }.sortedByDescending { it.valueSats }
        loading = false

        // Drop selected keys that are gone or no longer spendable.
        selected = selected.filter { key -> coins.any { it.key == key && sendable(it) } }
    }

    // A coin with zero confirmations goes to Pending and a coin with a positive count goes to
    // Ready.
    val pending = coins.filter { it.confirmations == 0 }
    val ready = coins.filter { it.confirmations > 0 }
    // The spendable total counts every coin that is neither frozen nor immature, pending ones
    // included. Example: coins of 5,000 sats (pending), 20,000 (settled) and 7,000 (frozen) give
    // 25,000.
    val spendable = coins.filter { !it.frozen && !it.immature }.sumOf { it.valueSats }
    // Immature, unfrozen value is summed on its own so it can be shown as maturing; frozen
    // immature coins count only toward the frozen total.
    val maturing = coins.filter { it.immature && !it.frozen }.sumOf { it.valueSats }
    // Frozen coins count toward the frozen total whatever their maturity or confirmations.
    val frozenCoins = coins.filter { it.frozen }

    // The wallet of the selected rows (null when nothing is selected).
    val selectedWallet: String? =
        coins.firstOrNull { it.key in selected }?.walletId
    // Read the rates so a price update recomposes the fiat label.
    coinRates
    // Draws one coin row and wires its actions. Freeze writes to UtxoMetaStore and bumps
    // refreshTick, the label line opens the save-to-book dialog, and a tap on the card opens the
    // details. The select toggle acts only when the selection is empty or already belongs to this
    // coin's wallet, so a tap on another wallet's coin is ignored.
    val rowItem: @Composable (UtxoInfo) -> Unit = { u ->
        CoinRow(
            u,
            selected = u.key in selected,
            onToggleSelect = {
                if (selectedWallet == null || selectedWallet == u.walletId) {
                    // A selected key can always be removed. An unselected key is added only if the
                    // coin passes sendable. Example: with a coin of wallet A selected, tapping a
                    // coin of wallet B does nothing, and tapping a frozen coin of A leaves the
                    // list unchanged too.
                    selected = if (u.key in selected) selected - u.key
                        else if (sendable(u)) selected + u.key else selected
                }
            },
            onToggleFreeze = {
                Haptics.thock()
                UtxoMetaStore.toggleFrozen(ctx, u.key, u.valueSats, u.walletId)
                refreshTick += 1
            },
            onEditLabel = { saveTarget = u },
            onClick = { detail = u },
        )
    }
    // Screen root: a background box holding the scrolling list above and the send bar below.
    Box(Modifier.fillMaxSize().background(Sha.bg)) {
        // Splits the height between the weighted scrolling list and the send bar, which takes
        // space only when something spendable is selected.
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
                    // Close glyph; a tap gives haptic feedback and then calls onBack.
                    Text("\u2715", Modifier.clickableNoRipple { Haptics.tap(); onBack() }, color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold))
                }

                // Totals: spendable on the left, frozen on the right.
                Row(Modifier.fillMaxWidth().moduleFrame(Sha.pp).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Left half shows the spendable total in sats, its fiat value when fiatLabel
                    // returns one, and the maturing total when that is above zero.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(stringResource(R.string.coins_spendable), color = Sha.pp.copy(alpha = 0.7f), style = Sha.mono(9f),
                            letterSpacing = 1.sp
                        )
                        // "%,d" groups digits by the default locale, e.g. 1234567 becomes
                        // 1,234,567 in an English locale.
                        Text(stringResource(R.string.coins_value_sats, "%,d".format(spendable)), color = Sha.pp, style = Sha.mono(15f))
                        // fiatLabel can return null, and then no fiat line is drawn.
                        BtcPrice.fiatLabel(spendable)?.let { Text(it, color = Sha.ppDim, style = Sha.mono(9f)) }
                        if (maturing > 0L) {
                            // Immature outputs aren't spendable yet; show their total separately.
                            Text(stringResource(R.string.coins_maturing_sats, "%,d".format(maturing)), color = Sha.warn, style = Sha.mono(9f))
                        }
                    }
                    // Right half shows the frozen total, plus the count of frozen coins when there
                    // are any.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(stringResource(R.string.coins_frozen), color = Sha.pp.copy(alpha = 0.7f), style = Sha.mono(9f),
                            letterSpacing = 1.sp
                        )
                        Text(
                            stringResource(R.string.coins_value_sats, "%,d".format(frozenCoins.sumOf { it.valueSats })),
                            color = Sha.pp, style = Sha.mono(15f),
                        )
                        if (frozenCoins.isNotEmpty()) {
                            Text(stringResource(R.string.coins_n_frozen, frozenCoins.size), color = Sha.ppDim, style = Sha.mono(9f))
                        }
                    }
                }

                // The selection hint appears only once at least one coin is loaded.
                if (coins.isNotEmpty()) {
                    // Selection hint.
                    Text(
                        stringResource(R.string.coins_select_hint),
                        color = Sha.ppDim,
                        style = Sha.mono(9f),
                    )
                }

                // Three states: a first load with no coins shows an ellipsis, a finished load with
                // no coins shows the empty state, and otherwise the sections are drawn.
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
                    // The Pending header and its rows appear only when something is pending. The
                    // Settled header is drawn only in that case as well, so when nothing is
                    // pending the settled rows show without a header.
                    if (pending.isNotEmpty()) {
                        SectionHeader(stringResource(R.string.coins_pending_section), pending.sumOf { it.valueSats }, Sha.warn)
                        pending.forEach { rowItem(it) }
                        if (ready.isNotEmpty()) SectionHeader(stringResource(R.string.coins_settled_section), ready.sumOf { it.valueSats }, Sha.pp)
                    }
                    // Settled rows are shown COINS_PAGE at a time; pending rows are always shown above.
                    ready.take(shown).forEach { rowItem(it) }
                    // Paging example: with 250 settled coins and shown at 100, the button offers
                    // 150 more. One tap raises shown to 200 and offers 50, and a second tap raises
                    // it to 300 and hides the button.
                    if (ready.size > shown) {
                        // The click handler is remembered once. It writes shown through its state
                        // delegate, so it stays current without keys.
                        val more = remember {
                            {
                                Haptics.tap()
                                shown += COINS_PAGE
                            }
                        }
                        // The count passed to the string is the number of settled rows not yet
                        // drawn.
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
            // The bar counts only selected coins that are still sendable, so a coin frozen after
            // it was selected drops out of the count and the total.
            if (selectedList.isNotEmpty()) {
                // Sum of the sendable selected values, shown under the button label.
                val total = selectedList.sumOf { it.valueSats }
                Column(Modifier.fillMaxWidth().background(Sha.bg.copy(alpha = 0.95f)).padding(horizontal = 20.dp, vertical = 10.dp)) {
                    // Keyed on the selected wallet, onSend and the selected list, so the
                    // remembered handler sends the current selection and not an earlier one.
                    val sendSelected = remember(selectedWallet, onSend, selectedList) { {
                        Haptics.tap()
                        // selectedWallet comes from the first coin whose key is selected. onSend
                        // is called only when it is non-null, with the keys in list order.
                        selectedWallet?.let { id ->
                            onSend(id, selectedList.map { it.key })
                        }
                        // The explicit Unit gives the lambda a plain Unit result, matching the ()
                        // -> Unit click parameter.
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
        // Gets the coin as found in the current list, so its label and frozen flag follow reloads;
        // when the key is gone from the list, the coin captured at tap time is shown. The first
        // callback bumps refreshTick after the sheet writes, and the second clears detail.
        CoinDetailSheet(
            live,
            { refreshTick += 1 },
            { detail = null },
        )
    }
}

/**
 * Unwraps the coin list held in a state object; reading value inside composition subscribes the
 * caller to later changes.
 */
private fun coinsOf(state: MutableState<List<UtxoInfo>>): List<UtxoInfo> {
    return state.value
}

private fun isOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the counter as a primitive int. Callers add one and write it back, so every bump produces
 * a new value.
 */
private fun refreshCount(state: MutableIntState): Int {
    return state.intValue
}

private fun pickedCoin(state: MutableState<UtxoInfo?>): UtxoInfo? {
    return state.value
}

private fun detailCoin(state: MutableState<UtxoInfo?>): UtxoInfo? {
    return state.value
}

private fun selectedKeys(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun clickCount(state: MutableIntState): Int {
    return state.intValue
}

// One row of the coin list with its select, freeze, pick and detail actions.
@Composable
private fun coinItem(
    walletId: String?,
    context: Context,
    selected: MutableState<List<String>>,
    refresh: MutableIntState,
    picked: MutableState<UtxoInfo?>,
    detail: MutableState<UtxoInfo?>,
    c: UtxoInfo
) {
    // Row builder that works on raw state holders; walletId is the wallet of the current
    // selection, or null. Reading the selected keys here makes the row recompose when the
    // selection changes.
    val contains = selectedKeys(selected).contains(c.key)
    // Non-sendable coins get a null select handler, which makes CoinRow leave out the selection
    // box.
    val sendable = sendable(c)
    val onSelect: (() -> Unit)? = if (sendable) {
        // One wallet per selection: picking a coin from another wallet
        // restarts the selection with that coin alone.
        remember(c, walletId) {
            {
                Haptics.select()
                // Deselection is checked first, so tapping a selected coin always removes it. The
                // keys are read again when the lambda runs, not when it was remembered, so
                // successive taps see each other's results. With walletId null, any coin starts
                // the selection.
                selected.value = if (selectedKeys(selected).contains(c.key)) {
                    selectedKeys(selected) - c.key
                } else if (walletId != null && walletId != c.walletId) {
                    listOf(c.key)
                } else {
                    selectedKeys(selected) + c.key
                }
            }
        }
    } else {
        null
    }
    // Remembered per context and coin. It toggles the frozen flag in UtxoMetaStore with the coin's
    // value and wallet, then bumps refresh.
    val freeze = remember(context, c) {
        {
            Haptics.thock()
            UtxoMetaStore.toggleFrozen(
                ctx = context,
                key = c.key,
                valueSats = c.valueSats,
                walletId = c.walletId
            )
            // Writes back the counter plus one; every reader of this state sees a new value and
            // recomposes.
            refresh.intValue = refreshCount(refresh) + 1
        }
    }
    // Stores the coin in picked after a tap haptic; CoinRow receives it as onEditLabel.
    val onPick = remember(c) {
        {
            Haptics.tap()
            picked.value = c
        }
    }
    // The lambda named frozen stores the coin in detail after a tap haptic; it becomes the row's
    // onClick.
    val frozen = remember(c) {
        {
            Haptics.tap()
            detail.value = c
        }
    }
    CoinRow(
        info = c,
        selected = contains,
        onToggleSelect = onSelect,
        onToggleFreeze = freeze,
        onEditLabel = onPick,
        onClick = frozen
    )
}

// Hands the wallet id and the keys of the given coins to the callback.
private fun sendKeys(walletId: String?, onKeys: (WalletId: String, List<String?>) -> Unit, list: List<UtxoInfo>) {
    // The haptic plays on every call. The callback runs only when a wallet id is present, and it
    // gets the coins' keys in list order.
    Haptics.thock()
    if (walletId != null) {
        onKeys(walletId, (list.map { it.key }))
    }
}

// Stores the coin's label, refreshes the list and clears the picked coin.
private fun saveLabel(
    context: Context,
    info: UtxoInfo,
    refresh: MutableIntState,
    picked: MutableState<UtxoInfo?>,
    nm: String
) {
    // Writes the new label under the coin's key and wallet. The refresh bump then gives readers of
    // the counter a new value, and picked is cleared last.
    UtxoMetaStore.setLabel(
        ctx = context,
        key = info.key,
        label = nm,
        walletId = info.walletId
    )
    refresh.intValue = refreshCount(refresh) + 1
    picked.value = null
}

// Only coins that are neither frozen nor immature can be selected for sending.
private fun sendable(u: UtxoInfo): Boolean {
    // Pending coins with zero confirmations still count as sendable; only the frozen and immature
    // flags are checked.
    return !u.frozen && !u.immature
}

/**
 * Section title on the left and its total in sats on the right, pushed apart by a weighted spacer.
 */
@Composable
private fun SectionHeader(title: String, sats: Long, color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = color,
            style = Sha.mono(11f),
            letterSpacing = 2.sp
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = stringResource(R.string.coins_value_sats, String.format("%,d", sats)),
            color = Sha.ppDim,
            style = Sha.mono(10f)
        )
    }
}

// Status line: pending, maturing (confirmations of 100) or the confirmation count.
@Composable
private fun coinStatus(info: UtxoInfo): String = when {
    // Order matters: an immature coin with zero confirmations shows as pending, because the zero
    // check comes first.
    info.confirmations == 0 -> stringResource(R.string.coins_pending)
    // The maturity string gets the confirmation count and the fixed target of 100, e.g. 37 and 100
    // for a coin with 37 confirmations.
    info.immature -> stringResource(R.string.coins_maturing_conf, info.confirmations, 100)
    else -> stringResource(R.string.coins_n_conf, info.confirmations)
}

// One coin entry: value and fiat label, optional selection box, freeze toggle,
// wallet/address line with status, maturity bar and an editable label.
@Composable
private fun CoinRow(
    info: UtxoInfo,
    selected: Boolean,
    onToggleSelect: (() -> Unit)?,
    onToggleFreeze: () -> Unit,
    onEditLabel: () -> Unit,
    onClick: () -> Unit,
) {
    // The whole card is the tap target for onClick. Frozen coins are drawn at 75% opacity, with
    // their value struck through and dimmed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .moduleFrame(if (info.frozen) Sha.pp else Sha.pp)
            .clickableNoRipple(onClick)
            .padding(12.dp)
            .alpha(if (info.frozen) 0.75f else 1f),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.coins_value_sats, "%,d".format(info.valueSats)),
                    color = if (info.frozen) Sha.ppDim else Sha.pp,
                    textDecoration = if (info.frozen) TextDecoration.LineThrough else TextDecoration.None,
                    style = Sha.mono(16f),
                )
                BtcPrice.fiatLabel(info.valueSats)?.let {
                    Text(
                        text = it,
                        color = Sha.ppDim,
                        style = Sha.mono(9f),
                    )
                }
            }
            // The selection box exists only when a select handler was passed, and a filled inner
            // square marks a selected coin.
            if (onToggleSelect != null) {
                Box(
                    modifier = Modifier
                        .clickableNoRipple(onToggleSelect)
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                        .size(16.dp)
                        .border(1.5.dp, if (selected) Sha.pp else Sha.ppDim, Sha.shape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        Box(
                            Modifier
                                .size(9.dp)
                                .background(Sha.pp, Sha.shape)
                        )
                    }
                }
            }
            // Freeze toggle: its text and tint switch between the frozen badge and the freeze
            // action.
            Row(
                modifier = Modifier
                    .border(
                        1.dp,
                        (if (info.frozen) Sha.pp else Sha.ppDim).copy(alpha = 0.6f),
                        Sha.shape,
                    )
                    .clickableNoRipple(onToggleFreeze)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val tint = if (info.frozen) Sha.pp else Sha.ppDim
                RuneMark(Rune.ISA, tint, 11.dp)
                Spacer(Modifier.width(4.dp))
                Text(
                    text = stringResource(
                        if (info.frozen) R.string.coins_frozen_badge else R.string.coins_freeze
                    ),
                    color = tint,
                    letterSpacing = 1.sp,
                    style = Sha.mono(10f),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The wallet label may shrink and ellipsize (weight without fill), so the address and
            // status keep their room.
            Text(
                text = info.walletLabel,
                modifier = Modifier.weight(1f, fill = false),
                color = Sha.pp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Sha.mono(10f),
            )
            Text(
                text = " \u00b7 ",
                color = Sha.ppDim,
                style = Sha.mono(10f),
            )
            Text(
                text = shortAddr(info.address),
                color = Sha.ppDim,
                maxLines = 1,
                style = Sha.mono(10f),
            )
            Spacer(Modifier.weight(1f))
            // Status uses the warning color for pending or immature coins and the dim color
            // otherwise.
            Text(
                text = coinStatus(info),
                color = if (info.confirmations != 0 && !info.immature) Sha.ppDim else Sha.warn,
                style = Sha.mono(9f),
            )
            Spacer(Modifier.width(6.dp))
            // Info glyph only; the card's own click opens the details.
            Text(
                text = "\u24d8",
                color = Sha.ppDim,
                style = Sha.mono(12f),
            )
        }
        // Draws nothing for mature coins.
        MaturityBar(info)
        // Tapping the label line calls onEditLabel. An empty label shows the add-label prompt in
        // the dim color.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickableNoRipple(onEditLabel),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "\u270e",
                color = Sha.ppDim,
                style = Sha.mono(10f),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = info.label.ifEmpty { stringResource(R.string.coins_add_label) },
                color = if (info.label.isEmpty()) Sha.ppDim else Sha.pp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Sha.mono(11f),
            )
        }
    }
}

// Progress bar for immature coins; fills up over 100 confirmations.
@Composable
fun MaturityBar(u: UtxoInfo, height: Int = 2) {
    // The early return draws nothing, so mature coins take no extra height.
    if (!u.immature) return
    // Progress is confirmations over 100, clamped to 0..1: 37 confirmations give 0.37 and 150 give
    // 1.
    val frac = (u.confirmations.toFloat() / 100).coerceIn(0f, 1f)
    // Track in the theme's line color with the filled part drawn on top; height is in dp, 2 by
    // default and 4 in the details sheet.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 3.dp)
            .height(height.dp)
            .background(PyTheme.line2),
    ) {
        Box(
            Modifier
                .fillMaxWidth(frac)
                .height(height.dp)
                .background(Sha.warn))
    }
}

/**
 * Content of the coin detail sheet: value header, status badge, coin-control
 * label editor, freeze toggle, raw-details copy card and explorer link.
 */

@Composable
internal fun ColumnScope.coinDetailSheetContent(
    frozen: Boolean,
    info: UtxoInfo,
    context: Context,
 onToggleFreeze: () -> Unit,
 uriHandler: UriHandler,
 onClose: () -> Unit,
 inputState: MutableState<String>,
 clipboard: ClipboardManager,
 scope: CoroutineScope, copyState: MutableState<String>) {
            // Scrolling body of the sheet. Label edits and freeze taps go through the
            // coinDetailSheet helpers, and each write is followed by a call to onToggleFreeze,
            // which CoinDetailSheet fills with the list refresh.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Header — value + close.
                Row(verticalAlignment = Alignment.Top) {
                 Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                 Text(stringResource(R.string.coin_title), color = Sha.ppDim,
                 letterSpacing = 3.sp, style = Sha.mono(10f))
                 // Auto-sized so balances with many digits still fit.
                 AutoSizeText("${stringResource(R.string.coins_value_sats,
                 String.format("%,d", info.valueSats))}",
                 Sha.mono(24f, FontWeight.ExtraBold), Sha.pp)
                 // When a fiat label exists, it is followed by the current value of
                 // BtcPrice.currency, collected here so a change recomposes this line.
                 BtcPrice.fiatLabel(info.valueSats)?.let {
                 Text("$it ${BtcPrice.currency.collectAsState().value}",
                 color = Sha.ppDim, style = Sha.mono(10f)) }
                 }
                 // Close glyph; it calls onClose after a tap haptic.
                 Text("✕", style = Sha.mono(22f, FontWeight.ExtraBold),
                 color = Sha.ppDim, modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() })
                }
                // Status badge — health at a glance.
                val (badge, detail, c) = when {
                 // Badge precedence: frozen, then immature, then pending, then spendable. A frozen
                 // coin that is still maturing shows as frozen.
                 frozen -> Triple(stringResource(R.string.coins_frozen_badge),
                 stringResource(R.string.coin_status_frozen), Sha.pp)
                 // Remaining blocks are 100 minus confirmations, floored at 0: 37 confirmations
                 // leave 63, and 120 leave 0.
                 info.immature -> Triple(stringResource(R.string.coin_maturing),
                 stringResource(R.string.coin_status_maturing, max(0, 100 - info.confirmations)),
                 Sha.warn)
                 info.confirmations == 0 -> Triple(stringResource(R.string.coin_pending),
                 stringResource(R.string.coin_status_pending), Sha.warn)
                 else -> Triple(stringResource(R.string.coins_spendable),
                 stringResource(R.string.coin_status_spendable), Sha.ok)
                }
                // The badge card's frame, dot and title share the chosen color.
                Column(Modifier
                    .fillMaxWidth().moduleFrame(c).padding(12.dp),
                 verticalArrangement = Arrangement.spacedBy(6.dp)) {
                 Row(verticalAlignment = Alignment.CenterVertically) {
                 Box(Modifier.size(8.dp).background(c, CircleShape))
                 Spacer(Modifier.width(7.dp))
                 Text(badge, color = c, letterSpacing = 2.sp,
                 style = Sha.mono(12f))
                 }
                 Text(detail, color = Sha.ppDim, style = Sha.mono(10f))
                 // Maturity bar.
                 MaturityBar(info, 4)
                }
                // Coin-control label.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                 // The draft lives in inputState, and every keystroke goes to
                 // coinDetailSheetLabelChanged, which stores it at once.
                 Text(stringResource(R.string.coin_label), color = Sha.ppDim,
                 letterSpacing = 2.sp, style = Sha.mono(9f))
                 Box(Modifier.fillMaxWidth()
                 .border(1.dp, Sha.pp.copy(alpha = .4f), Sha.shape)
                 .padding(10.dp), contentAlignment = Alignment.TopStart) {
                 // The placeholder is drawn under the field only while the draft is empty.
                 if (inputState.value.isEmpty())
                 Text(stringResource(R.string.coins_label_placeholder),
                 color = Sha.ppDim, style = Sha.mono(13f))
                 // Coin-control relabel editor; the placeholder shows beneath it while empty.
                 BasicTextField(value = inputState.value,
                 onValueChange = { coinDetailSheetLabelChanged(info, context, onToggleFreeze, inputState, it) },
                 modifier = Modifier.fillMaxWidth(), singleLine = true,
                 textStyle = Sha.mono(13f).copy(color = Sha.pp),
                 cursorBrush = SolidColor(Sha.pp))
                 }
                }
        // Freeze toggle.
        val ap = if (frozen) Sha.pp else Sha.ppDim
        // Tint and text follow the frozen parameter. CoinDetailSheet takes it from the coin as
        // found in the current list, so after a toggle and a reload the text flips between
        // unfreeze and freeze.
        Row(Modifier.fillMaxWidth()
                    .border(1.dp, ap.copy(alpha = .7f), Sha.shape)
                    .clickableNoRipple { coinDetailSheetFreezeToggled(context, info, onToggleFreeze) }
                    .padding(vertical = 10.dp),
         horizontalArrangement = Arrangement.Center,
         verticalAlignment = Alignment.CenterVertically) {
         RuneMark(Rune.ISA, ap, 13.dp); Spacer(Modifier.width(6.dp))
         Text(stringResource(if (frozen) R.string.coin_unfreeze else R.string.coins_freeze),
         color = ap, letterSpacing = 1.sp, style = Sha.mono(12f))
        }
                // Raw details — uniform label · value rows, tap to copy the identifiers.
                Column(Modifier.fillMaxWidth().moduleFrame(Sha.pp).padding(12.dp),
                 verticalArrangement = Arrangement.spacedBy(10.dp)) {
                 // The type is mined for coinbase coins and received otherwise.
                 DetailRow(stringResource(R.string.coin_type),
                 stringResource(if (info.isCoinbase) R.string.coin_type_mined else R.string.coin_type_received))
                 // Zero confirmations show the pending word instead of 0.
                 DetailRow(stringResource(R.string.coin_confirmations),
                 if (info.confirmations == 0) stringResource(R.string.coins_pending) else info.confirmations.toString())
                 // The maturity row appears only for coinbase coins: blocks left while immature,
                 // otherwise the mature text.
                 if (info.isCoinbase) DetailRow(stringResource(R.string.coin_maturity),
                 if (info.immature)
                 stringResource(R.string.coin_blocks_left, max(0, 100 - info.confirmations))
                 else stringResource(R.string.coin_mature))
                 // Adapts the copy helper to (full text, tag). The tag is compared with copyState,
                 // so the copied hint shows on that row only.
                 val copyHandler = { l: String, v: String -> coinDetailSheetCopy(clipboard, scope, copyState, l, v) }
                 // Shows the wallet label and the shortened address; a tap copies the full address
                 // under the tag addr.
                 CopyRow(stringResource(R.string.coin_wallet), "${info.walletLabel} · ${shortMid(info.address)}",
                 copyState.value == "addr") { coinDetailSheetCopyAddress(copyHandler, info) }
                 CopyRow(stringResource(R.string.activity_detail_txid), shortMid(info.txid),
                 copyState.value == "txid") { coinDetailSheetCopyTxid(copyHandler, info) }
                 // Shows the outpoint as the last 8 txid characters and the output index; a tap
                 // copies the full txid:vout.
                 CopyRow(stringResource(R.string.coin_outpoint), "…${info.txid.takeLast(8)}:${info.vout}",
                 copyState.value == "op") { coinDetailSheetCopyOutpoint(copyHandler, info) }
                }
                // Block explorer link for this coin.
                Text(stringResource(R.string.wiz_view_explorer),
                 color = Sha.pp, letterSpacing = 1.sp, textAlign = TextAlign.Center,
                 style = Sha.mono(11f),
                 modifier = Modifier.fillMaxWidth().border(1.dp, Sha.pp.copy(alpha = .5f), Sha.shape)
                 .clickableNoRipple { coinDetailSheetOpenTx(this@Column, uriHandler, info) }
                 .padding(vertical = 10.dp))
            }

}

private fun setDraftLabel(state: MutableState<String>, v: String) { state.value = v }

/**
 * The tag names the row copied last; empty means none.
 */
private fun setCopiedTag(state: MutableState<String>, tag: String) { state.value = tag }

/** Saves [address] to the address book under [label]. */
private fun Context.saveAddress(address: String, label: String) {
    // AddressBook.upsert gets the context, then the label, then the address.
    com.dalvitor.pyblock.data.crypto.AddressBook.upsert(this, label, address)
}

/**
 * The coin detail sheet: full-screen, drawing [coinDetailSheetContent] for [u]. [onDelete] runs
 * after the sheet changed the coin's label or frozen flag, so the list reloads.
 */
@Composable
private fun CoinDetailSheet(
    u: UtxoInfo,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Collects the clipboard, the URI handler and a coroutine scope, and hands them to the
    // content.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val uriHandler = androidx.compose.ui.platform.LocalUriHandler.current
    // The scope is cancelled when the sheet leaves composition, and with it any pending reset of
    // the copied hint.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Keyed on the coin, so the draft resets when the sheet shows a different coin.
    val draft = remember(u.key) { mutableStateOf(u.label) }
    // Tag of the row copied last; empty when none.
    val copied = remember { mutableStateOf("") }
    // onDelete fills the slot that the content calls onToggleFreeze, so it runs after every label
    // or freeze write.
    FullScreenSheet(onClose) {
        coinDetailSheetContent(u.frozen, u, ctx, onDelete, uriHandler, onClose, draft, clipboard, scope, copied)
    }
}

/** [coinDetailSheetContent] in its compiled form (scope, composer and change flags last). */
@Suppress("UNCHECKED_CAST")
internal fun compiledCoinDetailSheetContent(
    frozen: Boolean, utxo: UtxoInfo, context: Context, onChanged: () -> Unit, uriHandler: UriHandler,
    onClose: () -> Unit, draft: MutableState<String?>, clipboard: ClipboardManager,
    scope: CoroutineScope, copied: MutableState<String?>, columnScope: ColumnScope,
    composer: Composer, changed: Int,
) {
    // Wraps the content in a composable lambda and invokes it with the given column scope,
    // composer and change flags. The casts treat the nullable states as String states.
    val body: @Composable ColumnScope.() -> Unit = {
        coinDetailSheetContent(frozen, utxo, context, onChanged, uriHandler, onClose,
            draft as MutableState<String>, clipboard, scope, copied as MutableState<String>)
    }
    (body as (ColumnScope, Composer, Int) -> Unit)(columnScope, composer, changed)
}

private fun coinDetailSheetLabelChanged(
    info: UtxoInfo,
    context: Context,
    onChanged: () -> Unit,
    state: MutableState<String>,
    v: String,
) {
    // The draft is updated first, so the field shows every keystroke.
    setDraftLabel(state, v)
    // Only a value that differs from the coin's label is written. Once a reload delivers the new
    // label, retyping the same text writes nothing.
    if (v != info.label) {
        // Each differing keystroke is stored and followed by onChanged, so typing three characters
        // writes three times and triggers three reloads.
        UtxoMetaStore.setLabel(context, info.key, v, info.walletId)
        onChanged()
    }
}

/**
 * Plays the haptic, toggles the flag in UtxoMetaStore, then calls onChanged so the list reloads
 * and the sheet gets the flipped flag.
 */
private fun coinDetailSheetFreezeToggled(context: Context, info: UtxoInfo, onChanged: () -> Unit) {
    Haptics.thock()
    UtxoMetaStore.toggleFrozen(context, info.key, info.valueSats, info.walletId)
    onChanged()
}

private fun coinDetailSheetCopy(
    manager: ClipboardManager,
    scope: CoroutineScope,
    state: MutableState<String>,
    full: String,
    tag: String,
) {
    // The full text goes to the clipboard; the tag only drives the copied hint.
    manager.setText(AnnotatedString(full))
    Haptics.tap()
    setCopiedTag(state, tag)
    // Clears the copied tag after a moment unless a newer copy replaced it.
    scope.launch {
        // Example: copying the txid and then the address 0.5 s later leaves addr set. The txid job
        // wakes at 1.2 s, sees addr and leaves it alone.
        delay(1_200L)
        if (state.value == tag) {
            setCopiedTag(state, "")
        }
    }
}

private fun coinDetailSheetCopyAddress(onCopy: (String, String) -> Unit, info: UtxoInfo) {
    onCopy(info.address, "addr")
}

private fun coinDetailSheetCopyTxid(onCopy: (String, String) -> Unit, info: UtxoInfo) {
    onCopy(info.txid, "txid")
}

/**
 * The outpoint copy joins the txid and the output index with a colon.
 */
private fun coinDetailSheetCopyOutpoint(onCopy: (String, String) -> Unit, info: UtxoInfo) {
    onCopy(info.txid + ":" + info.vout, "op")
}

/**
 * Opens the coin's transaction on the mempool.space explorer; runCatching drops the failure when
 * no app can open the link.
 */
private fun coinDetailSheetOpenTx(scope: ColumnScope, handler: UriHandler, info: UtxoInfo) {
    runCatching { handler.openUri("https://mempool.space/tx/${info.txid}") }
}

/** A label/value row of the coin detail sheet. */
@Composable
private fun DetailRow(label: String, value: String) {
    // Label on the left and value on the right, separated by a weighted spacer.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = Sha.mono(9f), color = Sha.ppDim, letterSpacing = 1.sp)
        Spacer(Modifier.weight(1f))
        Text(value, style = Sha.mono(11f), color = Sha.fg)
    }
}

/**
 * Tappable row: label on the left, value with a copy glyph on the right,
 * and a "copied" hint under the value while [copied] is set.
 */
@Composable
private fun CopyRow(label: String, value: String, copied: Boolean, onClick: () -> Unit) {
    // The whole row is the tap target, and the copied hint appears under the value while copied is
    // true.
    Row(
        modifier = Modifier.fillMaxWidth().clickableNoRipple(onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, color = Sha.ppDim, letterSpacing = 1.sp, style = Sha.mono(9f))
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(value, color = Sha.pp, maxLines = 1, style = Sha.mono(11f))
                Spacer(Modifier.width(6.dp))
                CopyGlyph(Sha.pp, 11.dp)
            }
            if (copied) Text(stringResource(R.string.wiz_copied), color = Sha.ok, style = Sha.mono(8f))
        }
    }
}

// Long ids are shortened to their first 8 and last 6 characters.
private fun shortMid(s: String): String =
    if (s.length > 16) s.take(8) + "…" + s.takeLast(6) else s
