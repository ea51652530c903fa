/*
 * Builds the wallet home screen in Compose, along with a currency picker, an auto-sizing text, a
 * tool row and the user's own PayNym screen. WalletHome maps each wallet to its node through the
 * view model and derives totals, sync status and a refresh key from that list. A HomeSummary is
 * recomputed on Dispatchers.IO into remembered state, and one coin memo is shared between runs.
 * Shared stores (BtcPrice, SendStatusStore, BackupStatus, RicochetHistory) are loaded with
 * ensureLoaded and observed with collectAsState. The chosen balance unit is kept in
 * SharedPreferences under home_balance_unit.
 */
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
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.dalvitor.pyblock.data.wallet.BdkNode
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.graphicsLayer
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.data.wallet.WalletActivityCache
import kotlin.math.max
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.sha.ShaArrowGlyph
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.PaynymName
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.screens.chat.PaynymContactsDialog
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager

/**
 * Totals come from one nodes list read per composition, so they stay consistent with each other.
 * Example: two wallets at 40,000 and 60,000 sats give totalSats 100,000, and tipHeight is the
 * highest node tip, or 0 when there are no wallets.
 */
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
    val tipHeight = nodes.maxOfOrNull { it.tipHeight } ?: 0
    // An empty wallet list gives allSynced false, so having no wallets never reads as synced. The
    // light and the status text test for emptiness first in any case.
    val allSynced = wallets.isNotEmpty() && nodes.all { it.synced }
    val syncedCount = nodes.count { it.synced }

    // Price is loaded once, then kept alive while the screen is started.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. Prices are loaded once, then the price loop runs only while
    // the owner is STARTED; it is cancelled on stop and restarted on the next start.
    LaunchedEffect(owner) {
        BtcPrice.ensureLoaded(ctx)
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { walletHomeBtcPriceLoop() }
    }
    val rates by BtcPrice.rates.collectAsState()
    val fiatCur by BtcPrice.currency.collectAsState()

    // Aggregate summary, recomputed off the main thread whenever a tx cache or tip changes.
    val txVersionSum = nodes.sumOf { it.txCacheVersion.toLong() }
    val tipSum = nodes.sumOf { it.tipHeight.toLong() }
    // Sums stand in for per-wallet keys: a change in any wallet's tx cache version or tip changes
    // the sum and relaunches the effect keyed on it. Example: versions 3 and 5 with tips 850,000
    // and 850,001 give 8 + 1,700,001 = 1,700,009.
    val refreshKey = txVersionSum + tipSum
    var summary by remember { mutableStateOf(HomeSummary()) }
    // Per-wallet memo of unspent outputs, kept across recompositions and handed to every summary
    // run, so both effects below reuse the same entries.
    val coinCache = remember { HashMap<String, Pair<Long, List<UtxoInfo>>>() }
    // Two triggers feed the summary. This one reruns when the wallet list changes and each time
    // the screen returns to STARTED; the next one reruns when refreshKey changes. Both compute on
    // Dispatchers.IO and assign the result back on the effect's coroutine.
    LaunchedEffect(wallets, owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            summary = withContext(Dispatchers.IO) { walletHomeSummary(ctx, vm, wallets, coinCache) }
        }
    }
    LaunchedEffect(refreshKey) {
        summary = withContext(Dispatchers.IO) { walletHomeSummary(ctx, vm, wallets, coinCache) }
    }

    LaunchedEffect(Unit) { SendStatusStore.ensureLoaded(ctx) }
    val failMap by SendStatusStore.failed.collectAsState()
    // Each new failed-send map is handed to WalletEvents.notSent, which feeds the events shown in
    // the header row.
    LaunchedEffect(failMap) { WalletEvents.notSent(failMap) }

    // Remembered so the preferences handle is fetched once. The saved unit is read from it only
    // when the unit state is first created.
    val homePrefs = remember {
        ctx.getSharedPreferences("pyblock_prefs", Context.MODE_PRIVATE)
    }
    // 0 = sats, 1 = BTC, 2 = fiat
    var unit by remember { mutableIntStateOf(homePrefs.getInt("home_balance_unit", 0)) }

    fun hidden(sats: Long): String = HideAmounts.hide("%,d".format(sats))

    // Fiat is only shown when a rate for the chosen currency is known.
    val fiatStr = BtcPrice.fiatLabel(totalSats).takeIf { rates.containsKey(fiatCur) }
    // A saved fiat choice shows as sats while no rate is known, without overwriting the stored
    // preference. Fiat returns once a rate for fiatCur arrives.
    val shownUnit = if (unit == 2 && fiatStr == null) 0 else unit
    var showCurrencyPicker by remember { mutableStateOf(false) }
    val hideOn = HideAmounts.on
    val event = WalletEvents.current.collectAsState().value
    // Kept as a MutableState so it can be passed to WalletEventItem, which toggles it too;
    // statusSheetOpen delegates to this same state.
    val statusSheet = remember { mutableStateOf(false) }
    var statusSheetOpen by statusSheet

    // Connection light: faint = no wallets, green = all synced, yellow = catching up.
    val connLight: Color = when {
        wallets.isEmpty() -> Sha.faint
        allSynced -> Sha.ok
        else -> Sha.warn
    }
    // Example: three wallets, one synced, with the first unsynced node reporting "scanning", give
    // the syncing text for 1 of 3 followed by " · scanning". A blank or "idle" status leaves only
    // the count.
    val statusText: String = when {
        wallets.isEmpty() -> stringResource(R.string.addr_no_wallets_yet)
        !allSynced -> {
            val base = stringResource(R.string.addr_syncing_count, "$syncedCount", "${wallets.size}")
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
                // The header row has a fixed height of 24dp, so swapping the status line for an
                // event crossfades without changing the header height.
                Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    ShaTierBadge()
                    Spacer(Modifier.width(6.dp))
                    // A live event shows in place of the status line while it lasts; each change
                    // crossfades.
                    AnimatedContent(
                        targetState = event,
                        modifier = Modifier.weight(1f),
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label = "statusrow",
                    ) { ev ->
                        if (ev != null) WalletEventItem(statusText, statusSheet, connLight, syncedCount, nodes.filter { !it.synced }, false, this, ev)
                        else ShaLine(
                            statusText, Sha.mono(8f, FontWeight.ExtraBold), connLight,
                            Modifier.clickableNoRipple { statusSheetOpen = !statusSheetOpen },
                        )
                    }
                    ShaHideAmountsEye()
                    ShaGear(onGear)
                }
                // Node status row, opens the node dashboard.
                if (statusSheetOpen) {
                    // Shown only while the status line has toggled it open. Tapping it gives
                    // haptic feedback and opens the node dashboard.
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
                        // btcString always prints eight decimals, e.g. 123,456,789 sats as
                        // 1.23456789. fiatStr is non-null whenever shownUnit is 2 because of the
                        // fallback above.
                        1 -> btcString(totalSats)
                        2 -> fiatStr ?: ""
                        else -> "%,d".format(totalSats)
                    }
                    val unitText: String = when (shownUnit) { 1 -> "BTC"; 2 -> fiatCur; else -> "sats" }
                    // Tapping the balance cycles the unit and remembers the choice.
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickableNoRipple {
                                // The cycle goes sats → BTC → fiat → sats and skips fiat while no
                                // rate is known. Example: tapping at BTC with fiatStr null goes
                                // back to sats. The choice is saved asynchronously with apply().
                                val next = when (shownUnit) {
                                    0 -> 1
                                    1 -> if (fiatStr != null) 2 else 0
                                    else -> 0
                                }
                                unit = next
                                homePrefs.edit().putInt("home_balance_unit", next).apply()
                            },
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Only the amount goes through HideAmounts; the unit label beside it
                        // always stays visible.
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
                        // The subline shows the unit the main line does not: sats under fiat, fiat
                        // under sats or BTC, and nothing when no rate is known.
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
                            fraction = 0.7f,
                        )
                    }
                    // In-flight amounts: incoming, outgoing and returning change.
                    val inf = summary
                    // The in-flight box appears only when at least one of the three totals is
                    // positive, and each line inside is gated on its own amount.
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
                    // Sends nothing recognised for the grace time: not sent, to send again or let go.
                    failMap.values.forEach { f -> wallets.firstOrNull { it.id == f.walletId }?.let { NotSentRow(f, vm.node(it)) } }
                    // Frozen sats are re-read only when the refresh key or the summary changes,
                    // not on every recomposition.
                    val frozen = remember(refreshKey, summary) { UtxoMetaStore.frozenSats(ctx) }
                    val maturing = summary.maturing
                    // Example: a total of 100,000, 20,000 frozen and 10,000 maturing give 70,000
                    // spendable. The clamp holds the figure at zero if frozen plus maturing
                    // exceeds the total.
                    val spendable = (totalSats - frozen - maturing).coerceAtLeast(0L)
                    if (maturing > 0 || frozen > 0) Spacer(Modifier.height(6.dp))
                    if (maturing > 0) {
                        Text(
                            stringResource(R.string.wallets_immature_line, hidden(maturing)),
                            color = Sha.warn,
                            style = Sha.mono(8f),
                        )
                    }
                    // With frozen coins, the line shows spendable and frozen together. With only
                    // maturing coins, it shows the available amount. With neither, no line
                    // appears.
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
                // Counts wallets whose id is not in the backed-up set. Exactly one uses the
                // singular string; more use the plural string with the count.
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
                // Loads the history on IO once per composition of this screen; the records state
                // collected above then delivers updates.
                LaunchedEffect(Unit) {
                    withContext(Dispatchers.IO) { RicochetHistory.ensureLoaded(ctx) }
                }
                // Only the first unfinished, unswept record is offered, even when several match.
                val stuck = ricochets.firstOrNull { !it.isComplete && it.status != "swept" }
                stuck?.let { rec ->
                    Spacer(Modifier.height(if (unbacked > 0) 10.dp else 22.dp))
                    // stuckHopIndex is displayed plus one, so index 0 reads as hop 1. Without an
                    // index, the generic stuck title is used.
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

                // The contact count is re-read only when refreshKey changes, so contacts added
                // meanwhile appear on the next refresh.
                val contactCount = remember(refreshKey) { Contacts.all(ctx).size }
                ShaSectionLabel(stringResource(R.string.mining_tools))
                Spacer(Modifier.height(4.dp))
                ShaCommandRow("\u2317", stringResource(R.string.addr_address_control), if (wallets.isEmpty()) "" else wallets.size.toString(), onAddressControl)
                if (wallets.isNotEmpty()) {
                    // The coin count stays blank while summary.coinCount is null.
                    ShaCommandRow("\u25c8", stringResource(R.string.addr_coins), summary.coinCount?.toString() ?: "", onCoins)
                }
                ShaCommandRow("\u25c7", stringResource(R.string.home_paynym), "", onPaynym)
                ShaCommandRow("\u2338", stringResource(R.string.home_contacts), if (contactCount == 0) "" else contactCount.toString(), onContacts)
                ShaCommandRow("\u2301", stringResource(R.string.addr_mining), "", onMining)
                ShaCommandRow("\u2726", stringResource(R.string.addr_gen), "", onGen)
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Drawn after the main Box, so the picker composes above the screen. Closing it only clears
    // the flag.
    if (showCurrencyPicker) {
        CurrencyPickerSheet({ showCurrencyPicker = false })
    }
}

// Formats a sats amount with grouping and masks it when amounts are hidden.
private fun hidden(sats: Long): String = HideAmounts.hide("%,d".format(sats))

// Header status row: the latest wallet event, or the expandable status dot with count and sync spinner.
@Composable
private fun WalletEventItem(label: String, expanded: MutableState<Boolean>,
                            dotColor: Color, count: Int, pending: List<*>,
                            busy: Boolean, animScope: AnimatedContentScope,
                            event: WalletEvents.Event?) {
    if (event != null) {
        // live event: glyph and message on a single mono line
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Received and Matured share the ok tone, Confirmed uses the theme value colour, and
            // NotSent uses the warning tone.
            val tone = when (event.kind) {
                is WalletEvents.Kind.Received, is WalletEvents.Kind.Matured -> Sha.ok
                is WalletEvents.Kind.Confirmed -> PyTheme.value
                is WalletEvents.Kind.NotSent -> Sha.warn
            }
            // Every kind's sats are grouped and passed through HideAmounts, so hidden amounts stay
            // masked in events too.
            val msg = when (event.kind) {
                is WalletEvents.Kind.Received -> stringResource(R.string.event_received, HideAmounts.hide("%,d".format(event.kind.sats)))
                is WalletEvents.Kind.Confirmed -> stringResource(R.string.event_confirmed, HideAmounts.hide("%,d".format(event.kind.sats)))
                is WalletEvents.Kind.Matured -> stringResource(R.string.event_matured, HideAmounts.hide("%,d".format(event.kind.sats)))
                is WalletEvents.Kind.NotSent -> stringResource(R.string.event_not_sent, HideAmounts.hide("%,d".format(event.kind.sats)))
            }
            ShaLine(event.glyph, Sha.mono(9f, FontWeight.ExtraBold), tone)
            Spacer(Modifier.width(6.dp))
            ShaLine(msg, Sha.mono(8f, FontWeight.ExtraBold), tone, letterSpacing = 1.sp, fraction = 0.8f)
        }
    } else {
    // Flips the shared expanded state, the same state WalletHome reads as statusSheetOpen, with a
    // haptic tap.
    val toggle = { Haptics.tap(); expanded.value = !expanded.value }
    Row(
        modifier = Modifier.heightIn(min = 28.dp).clickableNoRipple(label, toggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(dotColor, CircleShape))
        if (count > 0) {
            Spacer(Modifier.width(6.dp))
            Text("$count", color = Sha.ppDim, softWrap = false, maxLines = 1,
                 style = Sha.mono(9f, FontWeight.Bold))
        }
        Spacer(Modifier.width(6.dp))
        // The spinner shows while any node in pending is unsynced and busy is false. WalletHome
        // passes false, so the pending list alone decides there.
        val spinning = pending.isNotEmpty() && !busy
        // One full 360° turn every 1000 ms at constant speed, repeating forever. The transition
        // exists even while the glyph is not drawn.
        val spin by rememberInfiniteTransition(label = "sync").animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
            label = "spin"
        )
        // A fixed 12dp slot keeps the row width the same whether or not the spinner shows.
        Box(Modifier.width(12.dp), contentAlignment = Alignment.TopStart) {
            if (spinning) Text("⟳",
                               modifier = Modifier.graphicsLayer { rotationZ = spin },
                               color = Sha.pp, style = Sha.mono(9f))
        }
    }
    }
}

/** [WalletEventItem] in its compiled form, for [WalletEventItemContent]; [dotColor] is the packed colour. */
@Suppress("UNCHECKED_CAST")
internal fun animatedEventContent(
    label: String, expanded: MutableState<Boolean>, dotColor: Long, count: Int,
    pending: List<VanityWallet>, busy: Boolean, animScope: AnimatedContentScope,
    event: WalletEvents.Event, composer: Composer, changed: Int,
): Any {
    // Wraps the call in a composable lambda, casts it to a function of composer and changed flags,
    // and calls it. dotColor is rebuilt as a Color from its raw bits via toULong, and Unit is
    // always returned.
    val body: @Composable () -> Unit = {
        WalletEventItem(label, expanded, Color(dotColor.toULong()), count, pending, busy, animScope, event)
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
    return Unit
}

/** [WalletHome] in its compiled form, for [WalletHomeContent]. */
@Suppress("UNCHECKED_CAST")
internal fun walletHomeContent(
    vm: WalletViewModel, wallets: List<VanityWallet>, onReceive: () -> Unit, onSend: () -> Unit,
    onCreate: () -> Unit, onAddressControl: () -> Unit, onCoins: () -> Unit, onPaynym: () -> Unit,
    onContacts: () -> Unit, onMining: () -> Unit, onGen: () -> Unit, onNodeDash: () -> Unit,
    onRicochet: (RicochetRecord) -> Unit, onGear: () -> Unit, changed0: Int, changed1: Int,
    defaults: Int, composer: Composer, changed: Int,
): Any {
    // Same pattern as above for WalletHome: its fourteen arguments pass through in order into a
    // lambda that is cast and invoked with composer and changed.
    val body: @Composable () -> Unit = {
        WalletHome(vm, wallets, onReceive, onSend, onCreate, onAddressControl, onCoins, onPaynym,
            onContacts, onMining, onGen, onNodeDash, onRicochet, onGear)
    }
    (body as (Composer, Int) -> Unit)(composer, changed)
    return Unit
}

/**
 * Arithmetic form of the balance cycle: (current + 1) mod 3, with 2 turned into 0 when usdPerBtc
 * is null. Example: 1 goes to 2, or to 0 without a figure, and 2 goes to 0. The result is saved
 * under the same home_balance_unit key.
 */
private fun cycleBalanceUnit(currentUnit: Int, usdPerBtc: String?, prefs: SharedPreferences,
                             unit: MutableIntState) {
    Haptics.tap()
    var next = (currentUnit + 1) % 3
    if (next == 2 && usdPerBtc == null) next = 0
    unit.intValue = next
    prefs.edit().putInt("home_balance_unit", next).apply()
}

/**
 * Computes the home summary over all wallets and collects their unspent outputs
 * on the way. Each wallet's unspent set is memoised in [cache] against its
 * (tx-cache version, tip height) key, so repeated polls don't rescan.
 */
internal suspend fun summarize(
    ctx: Context,
    vm: WalletViewModel,
    wallets: List<VanityWallet>,
    cache: HashMap<String, Pair<Long, List<UtxoInfo>>>,
): HomeSummary {
    var incoming = 0L
    val outgoingByTxid = HashMap<String, Long>() // net amount of each unconfirmed txid across wallets
    var balance = 0L
    val union = ArrayList<UtxoInfo>()
    var anyUtxos = false
    for (w in wallets) {
        val node = vm.node(w)
        // Incoming amount of this wallet's unconfirmed cached transactions.
        var txPending = 0L
        // Only unconfirmed cached transactions count. Positive nets add to this wallet's incoming,
        // and every net is summed per txid across wallets, so a move of -5,000 from one own wallet
        // and +5,000 into another nets to 0.
        for (t in WalletActivityCache.cached(ctx, w.id)) {
            if (!t.confirmed) {
                if (t.net > 0) txPending += t.net
                outgoingByTxid[t.txid] = (outgoingByTxid[t.txid] ?: 0L) + t.net
            }
        }
        // incoming is a running total over the wallets handled so far; others adds this wallet's
        // share and is assigned back into incoming below.
        val others = incoming + txPending
        val prior = node.pendingSats
        // A failing change lookup counts as zero instead of aborting the whole summary.
        val own = runCatching { node.changePendingSats() }.getOrDefault(0L)
        // Node-reported pending amount, never less than the cached incoming amount.
        val mine = max(prior + own, txPending)
        // The memo key packs the version and the tip: version 3 at tip 850,000 gives 30,850,000.
        // Tips below ten million keep one version's keys from reaching the next version's.
        val key = node.txCacheVersion * 10_000_000L + node.tipHeight
        incoming = others
        // Unspent outputs: served from the per-wallet memo when the key is unchanged,
        // else fetched and memoised.
        val cached = cache[w.id]
        // A failed fetch gives null. Nothing is memoised then, and that wallet's coins are left
        // out of the union; an old memo entry is replaced only by a successful fetch.
        val mine2 = if (cached != null && cached.first == key) cached.second
            else runCatching { node.unspentOutputs() }.getOrNull().also {
                if (it != null) cache[w.id] = key to it
            }
        if (mine2 != null) {
            anyUtxos = true
            union.addAll(mine2)
        }
        // balance sums each wallet's pending figure from above, not its confirmed balance.
        balance += mine
    }
    // Publish the collected coins.
    if (anyUtxos && union.isNotEmpty()) WalletEvents.coins(union)

    var outgoing = 0L
    // Only negative per-txid nets count as outgoing, added as positive amounts. Example: txid nets
    // of -3,000 and +5,000 give 3,000 outgoing.
    for (v in outgoingByTxid.values) if (v < 0) outgoing += -v
    var locked = 0L
    // Immature outputs that are also frozen are left out of this locked figure.
    for (u in union) if (u.immature && !u.frozen) locked += u.valueSats
    // Example: one wallet with pending 7,000 and cached incoming 5,000 gives 2,000 as the third
    // value, clamped at zero. The coin count is null when no wallet's unspent outputs could be
    // fetched.
    return HomeSummary(
        incoming,
        outgoing,
        (balance - incoming).coerceAtLeast(0L),
        if (anyUtxos) union.size else null,
        locked,
    )
}

/** A send that was not sent: its amount, RETRY (its transaction sent again) and DISCARD, and what the retry gave. */
@Composable
private fun NotSentRow(f: SendStatusStore.Failed, node: BdkNode) {
    val scope = rememberCoroutineScope()
    // Keyed on the txid, so a row reused for a different failed send starts without a note.
    var note by remember(f.txid) { mutableStateOf<String?>(null) }
    val sending = stringResource(R.string.addr_rebroadcasting)
    Spacer(Modifier.height(6.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The net is negated, so a negative net, the sign that summarize counts as outgoing,
        // prints as a positive amount.
        Box(Modifier.weight(1f)) { InFlight(ShaArrow.ALERT, stringResource(R.string.pending_not_sent, hidden(-f.net)), Sha.danger) }
        // Retry first shows the rebroadcasting text, then replaces it with whatever
        // node.rebroadcast returns, computed on Dispatchers.IO.
        ShaLine(stringResource(R.string.pending_retry), Sha.mono(8f, FontWeight.ExtraBold), Sha.pp,
            Modifier.clickableNoRipple { Haptics.tap(); note = sending; scope.launch { note = withContext(Dispatchers.IO) { node.rebroadcast(f.txid) } } })
        Spacer(Modifier.width(12.dp))
        ShaLine(stringResource(R.string.pending_discard), Sha.mono(8f, FontWeight.ExtraBold), Sha.ppDim,
            Modifier.clickableNoRipple { Haptics.tap(); node.discard(f.txid) })
    }
    // The note line appears under the row only after a retry has been tapped.
    note?.let { ShaLine(it, Sha.mono(8f), Sha.ppDim) }
}

@Composable
private fun InFlight(arrow: ShaArrow, text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShaArrowGlyph(arrow, color, 10.dp)
        Spacer(Modifier.width(6.dp)); ShaLine(text, Sha.mono(8f), color, fraction = 0.7f)
    }
}

/** Formats a satoshi amount as BTC: grouped whole part and eight fractional digits. */
internal fun btcString(sats: Long): String {
    // Example: 150,000,000,005 sats splits into 1,500 whole and 5 remainder, giving
    // "1,500.00000005".
    val w = 100_000_000L
    return "%,d.%08d".format(sats / w, sats % w)
}

@Composable
fun ToolRow(
    glyph: String, name: String, subtitle: String = "", meta: String = "",
    color: Color? = null, onClick: () -> Unit
)
{
    val line = Sha.line
    // drawBehind comes before padding in the chain, so the one-pixel divider sits at the bottom
    // edge of the padded row. A click plays a haptic tap and the select sound before onClick.
    Row(modifier = Modifier.fillMaxWidth().clickableNoRipple { Haptics.tap(); Sfx.select(); onClick() }.drawBehind { drawRect(line, topLeft = Offset(0f,size.height-1f), size = Size(size.width,1f)) }.padding(vertical=12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start)
    {
        // A given color tints both the glyph and the name. Without one, the glyph uses the action
        // colour and the name the foreground colour.
        Text(glyph, style = Sha.mono(12f), color=color ?: PyTheme.action, textAlign = TextAlign.Center, modifier=Modifier.width(16.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start)
        {
            Text(name, style = Sha.mono(12f), color=color ?: Sha.fg, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines=1)
            if (subtitle.isNotEmpty()) { Spacer(Modifier.height(3.dp)); Text(subtitle, style = Sha.mono(8f), color=Sha.faint) }
        }
        // The subtitle and meta default to empty strings, and empty ones are not drawn at all.
        if (meta.isNotEmpty()) { Spacer(Modifier.width(8.dp)); Text(meta, style = Sha.mono(9f), color=PyTheme.label) }
        Spacer(Modifier.width(10.dp))
        Text("›", style = Sha.mono(14f, FontWeight.Bold), color = Sha.faint)
    }
}

/**
 * Shrinks [text] (down to [minScale] of its font size) until it fits the available width on one
 * line. [centered] centres the line; off, it left-aligns.
 */
@Composable
fun AutoSizeText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    minScale: Float = 0.5f,
    centered: Boolean = false,
) {
    val measurer = rememberTextMeasurer()
    // The measurer is remembered outside the box and passed in, so it survives constraint changes.
    BoxWithConstraints(modifier) { autoSizeBody(text, style, centered, color, minScale, measurer) }
}

/** The body of [AutoSizeText] inside its [BoxWithConstraints]. */
@Composable
private fun BoxWithConstraintsScope.autoSizeBody(
    text: String, style: TextStyle, centered: Boolean, color: Color, minScale: Float,
    measurer: TextMeasurer,
) {
    // Width in pixels. Under unbounded width this is the Constraints infinity value, so the loop
    // never shrinks the text.
    val widthPx = constraints.maxWidth
    // The fit is recomputed only when the text, width or style changes; a new minScale alone does
    // not refit.
    val fitted = remember(text, widthPx, style) {
        var cur = style
        var size = style.fontSize.value
        // Shrinks 1sp per step while the size is above the floor and the line is too wide.
        // Example: 34sp with minScale 0.4 sets the floor at 13.6, so if 14sp still overflows, the
        // last step lands on 13sp, just under the floor.
        while (size > style.fontSize.value * minScale &&
            measurer.measure(AnnotatedString(text), cur, softWrap = false, maxLines = 1).size.width > widthPx) {
            size -= 1f
            cur = style.copy(fontSize = size.sp)
        }
        cur
    }
    // Centred mode fills the width so that TextAlign.Center has room to act; otherwise the text
    // takes only its own width.
    Text(
        text, color = color, style = fitted, maxLines = 1, softWrap = false,
        modifier = if (centered) Modifier.fillMaxWidth() else Modifier,
        textAlign = if (centered) TextAlign.Center else null,
    )
}

/** [autoSizeBody] in its compiled form, for [AutoSizeTextContent]; [color] is the packed colour. */
@Suppress("UNCHECKED_CAST")
internal fun boxWithConstraintsContent(
    text: String, style: TextStyle, centered: Boolean, color: Long, minScale: Float,
    measurer: TextMeasurer, scope: BoxWithConstraintsScope, composer: Composer, changed: Int,
): Any {
    // Same pattern as the other wrappers, with the scope passed as the receiver. color is rebuilt
    // from its raw bits before autoSizeBody is called.
    val body: @Composable BoxWithConstraintsScope.() -> Unit = {
        autoSizeBody(text, style, centered, Color(color.toULong()), minScale, measurer)
    }
    (body as (BoxWithConstraintsScope, Composer, Int) -> Unit)(scope, composer, changed)
    return Unit
}

/**
 * Currency picker listing [BtcPrice.available] for the current rates; picking one stores it as
 * the selected currency and closes the sheet. The selected one is marked with a check.
 */
@Composable
fun CurrencyPickerSheet(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val rates by BtcPrice.rates.collectAsState()
    val current by BtcPrice.currency.collectAsState()
    sheetBox(stringResource(R.string.ccy_title), Sha.pp, onClose) {
        val divider = Sha.ppDim.copy(alpha = 0.15f)
        // One row per code that BtcPrice.available returns for the current rates. Tapping a row
        // saves the code with BtcPrice.setCurrency, then closes the sheet.
        BtcPrice.available(rates).forEach { code ->
            Row(modifier = Modifier.fillMaxWidth()
                .clickableNoRipple { Haptics.select(); BtcPrice.setCurrency(ctx, code); onClose() }
                .drawBehind { drawRect(divider, Offset(0f, size.height - 1f), Size(size.width, 1f)) }
                .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The symbol is trimmed before being placed in a fixed 40dp column, so the codes
                // line up.
                Text(BtcPrice.symbol(code).trim(), color = Sha.pp, style = Sha.mono(14f), modifier = Modifier.width(40.dp))
                Spacer(Modifier.width(12.dp))
                Text(code, color = Sha.pp, style = Sha.mono(14f), modifier = Modifier.weight(1f))
                if (code == current) Text("✓", color = Sha.pp, style = Sha.mono(14f))
            }
        }
    }
}

@Composable
fun YourPaynymScreen(onClose: () -> Unit, onIdentity: () -> Unit) {
    val ctx = LocalContext.current
    val clip = androidx.compose.ui.platform.LocalClipboardManager.current
    // The payment code is read once per composition of this screen.
    val code = remember { PaymentCode.myCode(ctx) }
    var showContacts by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // Routed screen: fills the whole area on the theme background.
    Box(Modifier.fillMaxSize().background(Sha.bg)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 12.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Top row: close ✕ on the left, help and the Contacts
            // shortcut on the right.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() }.padding(8.dp))
                Spacer(Modifier.weight(1f))
                // Help: explains what a PayNym is and how to send to one.
                Text("ⓘ", color = Sha.pp, style = Sha.mono(18f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); showHelp = true }.padding(8.dp))
                Text(stringResource(R.string.pnym_contacts), color = Sha.pp,
                    style = Sha.mono(12f),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); showContacts = true }.padding(8.dp))
            }
            ShaScreenTitle(stringResource(R.string.pnym_your_paynym_title), color = Sha.pp)
            Spacer(Modifier.height(14.dp))

            // An empty code adds the unavailable notice, but the identicon, name, QR and text
            // below still render from that same empty code.
            if (code.isEmpty()) {
                Text(stringResource(R.string.pnym_unavailable_title), color = Sha.danger, style = Sha.mono(12f))
                Text(stringResource(R.string.pnym_unavailable_body),
                    color = Sha.pp, style = Sha.mono(9f), textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
            }

            Identicon(code, sizeDp = 56)
            Spacer(Modifier.height(14.dp))
            Text(PaynymName.cosmic(code), color = Sha.pp, style = Sha.mono(15f), letterSpacing = 1.sp)
            Spacer(Modifier.height(14.dp))
            QrCode(code, 220.dp)
            Spacer(Modifier.height(14.dp))
            Text(code, color = Sha.pp, style = Sha.mono(11f), textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(14.dp))
            Text(stringResource(R.string.pnym_share_hint),
                color = Sha.ppDim, style = Sha.mono(9f), textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(14.dp))
            // Copies the full code into the clipboard as an AnnotatedString, after a haptic tap.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp)
                    .border(1.dp, Sha.pp)
                    .clickableNoRipple { Haptics.tap(); clip.setText(AnnotatedString(code)) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CopyGlyph(tint = Sha.pp, size = 12.dp)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.pnym_copy_code), color = Sha.pp, style = Sha.mono(12f))
            }

            // Further wallet options, under the Paynym:
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 24.dp)) {
                ToolRow("◈", stringResource(R.string.pnym_id_title), onClick = onIdentity)
            }
        }
    }

    // Both dialogs are composed after the Box, so they draw over the screen, and each dismiss
    // clears its own flag.
    if (showContacts) {
        PaynymContactsDialog(onDismiss = { showContacts = false })
    }
    if (showHelp) {
        // The help text is built from four title-and-body string pairs, in the order: what a
        // PayNym is, receiving, sending, safety.
        PaynymHelpDialog(onDismiss = { showHelp = false }, t = PaynymHelpText(
            title = stringResource(R.string.pnym_help_title),
            gotIt = stringResource(R.string.pnym_help_got_it),
            points = listOf(
                stringResource(R.string.pnym_help_what_title)    to stringResource(R.string.pnym_help_what),
                stringResource(R.string.pnym_help_receive_title) to stringResource(R.string.pnym_help_receive),
                stringResource(R.string.pnym_help_send_title)    to stringResource(R.string.pnym_help_send),
                stringResource(R.string.pnym_help_safe_title)    to stringResource(R.string.pnym_help_safe),
            ),
        ))
    }
}

/**
 * Plain accessors that each read or write a state holder's value directly.
 */
private fun yourPaynymFlagOfA(s: MutableState<Boolean>): Boolean = s.value

private fun setYourPaynymFlagA(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun yourPaynymFlagOfB(s: MutableState<Boolean>): Boolean = s.value

private fun setYourPaynymFlagB(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Writes the code as an AnnotatedString, then plays the haptic tap.
 */
private fun copyPaynymToClipboard(clipboard: ClipboardManager, code: String) {
    clipboard.setText(AnnotatedString(code))
    Haptics.tap()
}

private fun floatStateValue(s: State<Float>) = s.value

private fun walletSetValue(s: State<Set<String>>) = s.value

private fun walletRicochetRecords(s: State<List<RicochetRecord>>) = s.value

private fun walletCurrencyRates(s: State<Map<String, Double>>): Map<String, Double> = s.value

private fun walletCurrencyCode(s: State<String>): String = s.value

private fun walletSetSummary(s: MutableState<HomeSummary>, v: HomeSummary) { s.value = v }

private fun walletFailedSends(s: State<Map<String, SendStatusStore.Failed>>): Map<String, SendStatusStore.Failed> = s.value

private fun walletSetInt(s: MutableIntState, v: Int) { s.intValue = v }

private fun currencyRates(s: State<Map<String, Double>>) = s.value

private fun currencyCode(s: State<String>) = s.value

// Entry points that re-invoke the wallet composables with the same arguments.
@Composable
private fun RecomposeAutoSizeText(arg0: String, arg1: TextStyle, arg2: Color, arg3: Modifier, arg4: Float, arg5: Boolean) { AutoSizeText(arg0, arg1, arg2, arg3, arg4, arg5) }

@Composable
private fun RecomposeCurrencyPickerSheet(arg0: () -> Unit) { CurrencyPickerSheet(arg0) }

@Composable
private fun RecomposeInFlight(arg0: ShaArrow, arg1: String, arg2: Color) { InFlight(arg0, arg1, arg2) }

@Composable
private fun RecomposeToolRow(arg0: String, arg1: String, arg2: String, arg3: String, arg4: Color?, arg5: () -> Unit) { ToolRow(arg0, arg1, arg2, arg3, arg4, arg5) }

@Composable
private fun RecomposeWalletHome(arg0: WalletViewModel, arg1: List<VanityWallet>, arg2: () -> Unit, arg3: () -> Unit, arg4: () -> Unit, arg5: () -> Unit, arg6: () -> Unit, arg7: () -> Unit, arg8: () -> Unit, arg9: () -> Unit, arg10: () -> Unit, arg11: () -> Unit, arg12: (RicochetRecord) -> Unit, arg13: () -> Unit) { WalletHome(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13) }

@Composable
private fun RecomposeYourPaynymScreen(arg0: () -> Unit, arg1: () -> Unit) { YourPaynymScreen(arg0, arg1) }
