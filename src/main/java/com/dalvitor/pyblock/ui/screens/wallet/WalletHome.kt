package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.store.HideAmounts
import com.dalvitor.pyblock.data.wallet.BackupStatus
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.RicochetHistory
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.SendStatusStore
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.UtxoMetaStore
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletEvents
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.mesh.MeshIncomingCard
import com.dalvitor.pyblock.ui.mesh.MeshWalletHintLine
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaArrow
import com.dalvitor.pyblock.ui.sha.ShaRune
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.sha.ShaBigButton
import com.dalvitor.pyblock.ui.sha.ShaCommandRow
import com.dalvitor.pyblock.ui.sha.ShaFit
import com.dalvitor.pyblock.ui.sha.ShaGear
import com.dalvitor.pyblock.ui.sha.ShaHideAmountsEye
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaNoticeRow
import com.dalvitor.pyblock.ui.sha.ShaSectionLabel
import com.dalvitor.pyblock.ui.sha.ShaTierBadge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WalletHome(
    vm: WalletViewModel,
    wallets: List<VanityWallet>,
    onReceive: () -> Unit,
    onSend: () -> Unit,
    onCreate: () -> Unit,
    onAddressControl: () -> Unit,
    onCoins: () -> Unit,
    onPaynym: () -> Unit,
    onContacts: () -> Unit,
    onMining: () -> Unit,
    onGen: () -> Unit,
    onNodeDash: () -> Unit,
    onRicochet: (RicochetRecord) -> Unit,
    onGear: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val nodes = wallets.map { vm.node(it) }
    val totalSats = nodes.sumOf { it.balanceSats }
    // Falls back to 0 when there are no wallets, since maxOfOrNull returns null on an empty list.
    val tipHeight = nodes.maxOfOrNull { it.tipHeight } ?: 0
    // The isNotEmpty check matters: all() on an empty list is true, which would show an empty
    // wallet list as synced.
    val allSynced = wallets.isNotEmpty() && nodes.all { it.synced }
    val syncedCount = nodes.count { it.synced }

    // Price is loaded once, then kept alive while the screen is started.
    val owner = LocalLifecycleOwner.current
    // ensureLoaded runs once per lifecycle owner, not again each time the screen returns to
    // STARTED.
    LaunchedEffect(owner) {
        BtcPrice.ensureLoaded(ctx)
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { }
    }
    val rates by BtcPrice.rates.collectAsState()
    val fiatCur by BtcPrice.currency.collectAsState()

    // Aggregate summary, recomputed off the main thread whenever a tx cache or tip changes.
    val txVersionSum = nodes.sumOf { it.txCacheVersion.toLong() }
    val tipSum = nodes.sumOf { it.tipHeight.toLong() }
    val refreshKey = txVersionSum + tipSum
    var summary by remember { mutableStateOf(HomeSummary()) }
    // Remembered for the life of this screen and passed into every loadSummary call, so cached
    // coin data outlives each individual summary load.
    val coinCache = remember { HashMap<String, Pair<Long, List<UtxoInfo>>>() }
    // Reloads whenever the wallet list changes and each time the screen comes back to STARTED;
    // while started, the refreshKey effect below also reloads, and whichever write to summary
    // lands last is what shows.
    LaunchedEffect(wallets, owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            summary = withContext(Dispatchers.IO) { loadSummary(ctx, vm, wallets, coinCache) }
        }
    }
    LaunchedEffect(refreshKey) {
        summary = withContext(Dispatchers.IO) { loadSummary(ctx, vm, wallets, coinCache) }
    }

    LaunchedEffect(Unit) { SendStatusStore.ensureLoaded(ctx) }
    val failMap by SendStatusStore.failed.collectAsState()
    LaunchedEffect(failMap) { WalletEvents.notSent(failMap) }

    val homePrefs = remember {
        ctx.getSharedPreferences("pyblock_prefs", Context.MODE_PRIVATE)
    }
    // 0 = sats, 1 = BTC, 2 = fiat
    var unit by remember { mutableIntStateOf(homePrefs.getInt("home_balance_unit", 0)) }

    // Formats with grouping separators in the default locale before hiding, e.g. 1234567 becomes
    // "1,234,567" in an English locale.
    fun hidden(sats: Long): String = HideAmounts.hide("%,d".format(sats))

    // Fiat is only shown when a rate for the chosen currency is known.
    val fiatStr = BtcPrice.fiatLabel(totalSats).takeIf { rates.containsKey(fiatCur) }
    // A stored fiat choice falls back to sats while no rate is known, but the stored value stays
    // 2, so fiat shows again once rates arrive.
    val shownUnit = if (unit == 2 && fiatStr == null) 0 else unit
    var showCurrencyPicker by remember { mutableStateOf(false) }
    val hideOn = HideAmounts.on
    val event = WalletEvents.current.collectAsState().value
    var statusSheetOpen by remember { mutableStateOf(false) }

    // Connection light: faint = no wallets, green = all synced, yellow = catching up.
    val connLight: Color = when {
        wallets.isEmpty() -> Sha.faint
        allSynced -> Sha.ok
        else -> Sha.warn
    }
    val statusText: String = when {
        wallets.isEmpty() -> stringResource(R.string.addr_no_wallets_yet)
        !allSynced -> {
            val base = stringResource(R.string.addr_syncing_count, "$syncedCount", "${wallets.size}")
            // While syncing, the first unsynced node's status is appended unless it is blank or
            // "idle", e.g. the syncing-count text followed by " · headers".
            val activity = nodes.firstOrNull { !it.synced }?.status
                ?.takeIf { it.isNotBlank() && it != "idle" }
            if (activity != null) "$base \u00b7 $activity" else base
        }
        else -> stringResource(R.string.addr_synced_tip, "$tipHeight")
    }

    Box(
        Modifier.fillMaxSize()
            .background(Sha.bg),
    ) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 8.dp),
            ) {
                Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    ShaTierBadge()
                    Spacer(Modifier.width(6.dp))
                    // The event only drives the crossfade; the content ignores it and always shows
                    // statusText, so each new event fades the status line.
                    AnimatedContent(
                        targetState = event,
                        modifier = Modifier.weight(1f),
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label = "statusrow",
                    ) { _ ->
                        ShaLine(
                            statusText, Sha.mono(8f, FontWeight.ExtraBold), connLight,
                            Modifier.clickableNoRipple { statusSheetOpen = !statusSheetOpen },
                        )
                    }
                    ShaHideAmountsEye()
                    ShaGear(onGear)
                }
                // Node status row, opens the node dashboard.
                if (statusSheetOpen) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 28.dp)
                            .clickableNoRipple { Haptics.tap(); onNodeDash() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(5.dp).background(connLight, CircleShape))
                        Spacer(Modifier.width(6.dp))
                        ShaLine("NODE", Sha.mono(8f, FontWeight.ExtraBold), Sha.ppDim, letterSpacing = 1.sp)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            statusText,
                            Modifier.weight(1f),
                            color = if (connLight == Sha.ok) Sha.ok else connLight,
                            maxLines = 2,
                            style = Sha.mono(8f, FontWeight.ExtraBold),
                        )
                        ShaLine("\u203a", Sha.mono(12f, FontWeight.ExtraBold), Sha.ppDim)
                    }
                }
            }

            // ── MAIN CONTENT ──
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 20.dp),
            ) {
                if (wallets.isNotEmpty()) {
                    ShaSectionLabel(stringResource(R.string.wallets_balance))
                    Spacer(Modifier.height(6.dp))
                    // The amount shrinks to fit one line; the unit is a separate label on the right.
                    val amtText: String = when (shownUnit) {
                        1 -> btcString(totalSats)
                        // shownUnit is 2 only when fiatStr is non-null, so the empty fallback
                        // never shows.
                        2 -> fiatStr ?: ""
                        else -> "%,d".format(totalSats)
                    }
                    val unitText: String = when (shownUnit) { 1 -> "BTC"; 2 -> fiatCur; else -> "sats" }
                    // Tapping the balance cycles the unit and remembers the choice.
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickableNoRipple {
                                // The cycle is 0 → 1 → 2 → 0, skipping fiat when no rate is known.
                                // It starts from shownUnit, not unit, so a stored 2 with no rate
                                // moves from sats to BTC.
                                val next = when (shownUnit) {
                                    0 -> 1
                                    1 -> if (fiatStr != null) 2 else 0
                                    else -> 0
                                }
                                unit = next
                                // apply() writes asynchronously; unit is already updated in
                                // memory, so the UI does not wait for the write.
                                homePrefs.edit().putInt("home_balance_unit", next).apply()
                            },
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        ShaFit(
                            HideAmounts.hide(amtText),
                            Sha.mono(34f, FontWeight.ExtraBold),
                            Sha.pp,
                            Modifier.weight(1f, fill = false).alignByBaseline(),
                            minScale = 0.4f,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            unitText,
                            Modifier.alignByBaseline(),
                            color = Sha.ppDim,
                            softWrap = false,
                            maxLines = 1,
                            style = Sha.mono(14f, FontWeight.ExtraBold),
                        )
                    }
                    // Subline with the other unit; tapping it opens the currency picker.
                    val sub: String? = when {
                        shownUnit == 2 -> stringResource(R.string.addr_balance_sats, hidden(totalSats)) + " \u25be"
                        fiatStr != null -> HideAmounts.hide(fiatStr) + " " + fiatCur + " \u25be"
                        else -> null
                    }
                    sub?.let {
                        Spacer(Modifier.height(6.dp))
                        ShaLine(
                            it,
                            Sha.mono(10f, FontWeight.SemiBold),
                            Sha.ppDim,
                            Modifier.fillMaxWidth().clickableNoRipple {
                                Haptics.tap()
                                showCurrencyPicker = true
                            },
                            minScale = 0.7f,
                        )
                    }
                    // In-flight amounts: incoming, outgoing and returning change.
                    val inf = summary
                    // The in-flight box appears only when at least one of the three amounts is
                    // positive.
                    if (inf.incomingPending > 0 || inf.sendingOut > 0 || inf.changeBack > 0) {
                        Spacer(Modifier.height(10.dp))
                        Column(
                            Modifier.fillMaxWidth()
                                .background(Sha.warn.copy(alpha = 0.06f), PyBox)
                                .border(1.dp, Sha.warn.copy(alpha = 0.35f), PyBox)
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            if (inf.incomingPending > 0) InFlight(ShaArrow.IN, stringResource(R.string.home_incoming_pending, hidden(inf.incomingPending)), Sha.warn)
                            if (inf.sendingOut > 0) InFlight(ShaArrow.OUT, stringResource(R.string.home_sending_out, hidden(inf.sendingOut)), Sha.warn)
                            if (inf.changeBack > 0) InFlight(ShaArrow.BACK, stringResource(R.string.home_change_back, hidden(inf.changeBack)), Sha.ppDim)
                        }
                    }
                    // Re-read from the store only when refreshKey or summary changes, not on every
                    // recomposition.
                    val frozen = remember(refreshKey, summary) { UtxoMetaStore.frozenSats(ctx) }
                    val maturing = summary.maturing
                    // Clamped because frozen and maturing can overlap or exceed the balance; e.g.
                    // total 100,000, frozen 30,000, maturing 80,000 gives -10,000, shown as 0.
                    val spendable = (totalSats - frozen - maturing).coerceAtLeast(0L)
                    if (maturing > 0 || frozen > 0) Spacer(Modifier.height(6.dp))
                    if (maturing > 0) {
                        Text(
                            stringResource(R.string.wallets_immature_line, hidden(maturing)),
                            color = Sha.warn,
                            style = Sha.mono(8f),
                        )
                    }
                    // When coins are frozen, the frozen line already carries the spendable amount,
                    // so the separate available line is shown only for maturing-only balances.
                    if (frozen > 0) {
                        Text(
                            stringResource(R.string.addr_spendable_frozen, hidden(spendable), hidden(frozen)),
                            color = Sha.faint,
                            style = Sha.mono(8f),
                        )
                    } else if (maturing > 0) {
                        Text(
                            stringResource(R.string.wallets_available_line, hidden(spendable)),
                            color = Sha.faint,
                            style = Sha.mono(8f),
                        )
                    }
                    MeshWalletHintLine()
                    MeshIncomingCard()
                    Spacer(Modifier.height(22.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ShaBigButton(
                            stringResource(R.string.addr_send), ShaArrow.OUT, Modifier.weight(1f),
                            onClick = { onSend() },
                        )
                        ShaBigButton(
                            stringResource(R.string.addr_receive), ShaArrow.IN, Modifier.weight(1f),
                            onClick = { onReceive() },
                        )
                    }
                } else {
                    Text(stringResource(R.string.home_empty_hint), color = Sha.ppDim, style = Sha.mono(9f))
                    Spacer(Modifier.height(10.dp))
                    ShaBigButton(stringResource(R.string.home_create_address), null, Modifier.fillMaxWidth(), onClick = { onCreate() })
                    Text(
                        stringResource(R.string.home_or_import),
                        Modifier.heightIn(min = 44.dp)
                            .wrapContentHeight(Alignment.CenterVertically)
                            .clickableNoRipple { Haptics.tap(); onAddressControl() },
                        color = Sha.pp,
                        style = Sha.mono(8f),
                    )
                }

                // Backup reminder for wallets that are not backed up yet.
                val backedUp by BackupStatus.ids.collectAsState()
                LaunchedEffect(Unit) { BackupStatus.ensureLoaded(ctx) }
                // A wallet counts as unbacked until its id appears in BackupStatus.ids, so all
                // wallets count until that set has loaded.
                val unbacked = wallets.count { !backedUp.contains(it.id) }
                if (unbacked > 0) {
                    Spacer(Modifier.height(22.dp))
                    ShaNoticeRow(
                        Sha.warn,
                        ShaRune.NAUTHIZ,
                        if (unbacked == 1) stringResource(R.string.home_backup_one)
                        else stringResource(R.string.home_backup_many, unbacked),
                        stringResource(R.string.home_backup_detail),
                    ) { onAddressControl() }
                }

                // First Ricochet that is neither complete nor swept.
                val ricochets by RicochetHistory.records.collectAsState()
                LaunchedEffect(Unit) {
                    withContext(Dispatchers.IO) { RicochetHistory.ensureLoaded(ctx) }
                }
                // Only the first matching record is shown; a record marked "swept" is never
                // flagged, even if it is not complete.
                val stuck = ricochets.firstOrNull { !it.isComplete && it.status != "swept" }
                stuck?.let { rec ->
                    Spacer(Modifier.height(if (unbacked > 0) 10.dp else 22.dp))
                    // stuckHopIndex is zero-based and shown one-based, so index 0 reads as hop 1.
                    val title = rec.stuckHopIndex?.let { stringResource(R.string.home_ricochet_stuck_hop, it + 1) }
                        ?: stringResource(R.string.home_ricochet_stuck)
                    ShaNoticeRow(
                        Sha.danger,
                        ShaRune.HAGALAZ,
                        title,
                        stringResource(R.string.home_ricochet_stuck_cta),
                    ) { onRicochet(rec) }
                }

                if (wallets.isNotEmpty()) {
                    Spacer(Modifier.height(22.dp))
                    WalletActivity(vm)
                }
                Spacer(Modifier.height(22.dp))

                // Reloaded only when refreshKey changes, so contacts added elsewhere show up after
                // the next tx or tip change, or once the screen leaves composition and comes back.
                val contactCount = remember(refreshKey) { Contacts.all(ctx).size }
                ShaSectionLabel(stringResource(R.string.mining_tools))
                Spacer(Modifier.height(4.dp))
                // The count label is left blank with no wallets rather than showing 0.
                ShaCommandRow("\u2317", stringResource(R.string.addr_address_control), if (wallets.isEmpty()) "" else wallets.size.toString(), onAddressControl)
                if (wallets.isNotEmpty()) {
                    // coinCount stays null until a summary has loaded, and null shows a blank
                    // label.
                    ShaCommandRow("\u25c8", stringResource(R.string.addr_coins), summary.coinCount?.toString() ?: "", onCoins)
                }
                ShaCommandRow("\u25c7", stringResource(R.string.home_paynym), "", onPaynym)
                // Zero contacts show a blank label, not 0.
                ShaCommandRow("\u2338", stringResource(R.string.home_contacts), if (contactCount == 0) "" else contactCount.toString(), onContacts)
                ShaCommandRow("\u2301", stringResource(R.string.addr_mining), "", onMining)
                ShaCommandRow("\u2726", stringResource(R.string.addr_gen), "", onGen)
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Drawn after the main Box so the sheet sits over the whole screen; dismissing it only clears
    // the flag.
    if (showCurrencyPicker) {
        CurrencyPickerSheet({ showCurrencyPicker = false })
    }
}
