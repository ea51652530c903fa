/*
 * Provides the history list of stored ricochet records, the chain view for one record, and the
 * coroutine launchers behind its retry and sweep actions. The history screen loads RicochetHistory
 * on the IO dispatcher and lists the records by date. The chain screen reads the same records flow
 * again, so a record changed by a retry or sweep is shown as it is now. It keeps busy, error and
 * sweep-result states keyed on the record id. The launchers set their busy flags before they start
 * a coroutine. Building a sweep and broadcasting it are separate steps, and the built result is
 * shown for review between them.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.FeeEstimates
import com.dalvitor.pyblock.data.wallet.RicochetHistory
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.RicochetSweep
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A new SimpleDateFormat is created on every call, with Locale.US and the device's default time
 * zone. The day shown therefore depends on the phone's zone; for example, a record at 23:30 UTC
 * shows the next day on a phone set to UTC+1.
 */
private fun day(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

/** Marks the retry busy and rebroadcasts the record's transactions ([retryRicochet]). */
internal fun launchRetryRicochet(
    scope: CoroutineScope,
    retryingState: MutableState<Boolean>,
    retryErrState: MutableState<String?>,
    context: Context,
    record: RicochetRecord,
) {
    // The flag is set before the launch, so the button is disabled in the same frame as the tap.
    // retryRicochet receives the same states, so resetting them is left to it.
    retryingState.value = true
    scope.launch { retryRicochet(context, record, retryingState, retryErrState) }
}

/**
 * Marks the sweep busy and builds it ([buildSweep]) to the wallet that funded the ricochet, or the
 * first wallet when that one is gone; with no wallet at all, [errState] says so.
 */
internal fun launchSweepBuild(
    scope: CoroutineScope,
    builtState: MutableState<RicochetSweep.Built?>,
    msgState: MutableState<Pair<String, Boolean>?>,
    busyState: MutableState<Boolean>,
    sweep: RicochetSweep,
    context: Context,
    record: RicochetRecord,
    feeRate: Long,
    errState: MutableState<String?>,
) {
    // The wallet list is read once on the calling thread before the coroutine starts, so
    // sourceWallet and the first-wallet fallback both work on the same list.
    val wallets = WalletStore.wallets.value
    busyState.value = true
    // Earlier sweep messages and errors are cleared, so only this attempt's outcome is shown.
    msgState.value = null
    errState.value = null
    scope.launch {
        // sourceWallet runs on the IO dispatcher. When it returns null, the first wallet is used
        // instead, so dest stays null only if the list is empty.
        val dest = withContext(Dispatchers.IO) { sweep.sourceWallet(context, record, wallets) } ?: wallets.firstOrNull()
        if (dest == null) {
            errState.value = context.getString(R.string.ric_sweep_err_dest)
            // busy has to be reset here because buildSweep is not reached on this path. On the
            // other path, busyState is handed to buildSweep.
            busyState.value = false
            return@launch
        }
        buildSweep(sweep, context, record, dest.address, feeRate, builtState, msgState, busyState)
    }
}

/** The ricochet sends kept on this phone, newest first; tapping one opens its chain. */
@Composable
fun RicochetHistoryScreen(network: String, onOpenChain: (RicochetRecord) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val records by RicochetHistory.records.collectAsState()
    val unreadable by RicochetHistory.unreadable.collectAsState()
    // Keyed on Unit, so loading runs once each time the screen enters composition, on IO. The
    // collected records and unreadable flows update the list when loading finishes.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { RicochetHistory.ensureLoaded(ctx) } }
    Column(
        Modifier.fillMaxSize().background(Sha.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ShaScreenTitle(stringResource(R.string.ric_history_title), Modifier.weight(1f))
            Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() })
        }
        Text(network, color = Sha.ppDim, style = Sha.mono(9f))
        if (unreadable) Text(stringResource(R.string.ric_history_unreadable), color = Sha.danger, style = Sha.mono(10f))
        // The empty-history text is hidden when the store could not be read, so an unreadable
        // history is not shown as an empty one.
        if (records.isEmpty() && !unreadable) {
            Text(stringResource(R.string.ric_history_empty), color = Sha.ppDim, style = Sha.mono(11f))
        }
        // The list is sorted on every recomposition, and the stored order is left as it is.
        records.sortedByDescending { it.dateMs }.forEach { r ->
            val (status, color) = when {
                // The checks run in order. A record marked swept shows the swept title even if it
                // is also complete, then a complete chain shows a tick, and anything else shows as
                // incomplete in the danger colour.
                r.status == "swept" -> stringResource(R.string.ric_swept_title) to Sha.ok
                r.isComplete -> "✓" to Sha.ok
                else -> stringResource(R.string.ric_incomplete) to Sha.danger
            }
            // The row text is the record's day, a dot, and the n-hops string filled with the
            // number of hop addresses; for example, three hop addresses give the string for 3.
            commandRow("⇄", day(r.dateMs) + " · " + stringResource(R.string.ric_n_hops, r.hopAddresses.size), status, color) {
                onOpenChain(r)
            }
        }
    }
}

/**
 * One ricochet send: its transaction chain and hop addresses, the hop keys behind a vault
 * confirmation, and for an incomplete chain a rebroadcast of the stored transactions or, when a
 * hop is stuck, a sweep of that hop back to a wallet of this phone.
 */
@Composable
fun RicochetChainScreen(record: RicochetRecord, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val records by RicochetHistory.records.collectAsState()
    // The stored copy follows a retry or a sweep; the one opened stays when it is gone.
    val live = records.firstOrNull { it.id == record.id } ?: record
    // Per-record UI state is keyed on record.id, so opening another record starts fresh. These
    // states survive recompositions and changes to live.
    val revealKeys = remember(record.id) { mutableStateOf(false) }
    val retrying = remember(record.id) { mutableStateOf(false) }
    val retryErr = remember(record.id) { mutableStateOf<String?>(null) }
    val built = remember(record.id) { mutableStateOf<RicochetSweep.Built?>(null) }
    val sweepMsg = remember(record.id) { mutableStateOf<Pair<String, Boolean>?>(null) }
    val sweepBusy = remember(record.id) { mutableStateOf(false) }
    val sweepErr = remember(record.id) { mutableStateOf<String?>(null) }
    val presets by FeeEstimates.presets.collectAsState()
    // Fresh fee estimates are requested once when the screen appears. Until presets is non-null,
    // the sweep rate below uses its fallback.
    LaunchedEffect(Unit) { FeeEstimates.refresh() }

    Column(
        Modifier.fillMaxSize().background(Sha.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ShaScreenTitle(stringResource(R.string.ric_tx_chain), Modifier.weight(1f))
            Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onBack() })
        }
        Text(day(live.dateMs) + " · " + stringResource(R.string.ric_n_hops, live.hopAddresses.size),
            color = Sha.pp, style = Sha.mono(11f))
        when {
            live.status == "swept" -> Text(stringResource(R.string.ric_swept_title), color = Sha.ok, style = Sha.mono(11f))
            live.isComplete -> Text("✓", color = Sha.ok, style = Sha.mono(14f))
            else -> {
                Text(stringResource(R.string.ric_chain_incomplete), color = Sha.danger, style = Sha.mono(11f))
                live.stuckHopIndex?.let {
                    // stuckHopIndex is zero-based, so index 0 is reported as hop 1.
                    Text(stringResource(R.string.ric_failed_hop, it + 1), color = Sha.danger, style = Sha.mono(10f))
                }
            }
        }

        sectionLabel(stringResource(R.string.ric_tx_chain))
        live.txids.forEachIndexed { i, txid ->
            Text("${i + 1}. ${shortAddr(txid)}", color = Sha.pp, style = Sha.mono(10f),
                modifier = Modifier.clickableNoRipple {
                    // If openUri throws, runCatching discards the failure and the screen stays as
                    // it is.
                    runCatching { uriHandler.openUri("https://mempool.space/tx/$txid") }
                })
        }

        sectionLabel(stringResource(R.string.ric_hop_addresses))
        // Hop addresses and hop keys are paired by index, and the address at stuckHopIndex is
        // drawn in the danger colour.
        live.hopAddresses.forEachIndexed { i, a ->
            Text(stringResource(R.string.ric_hop_n, i + 1) + "  " + shortAddr(a),
                color = if (live.stuckHopIndex == i) Sha.danger else Sha.pp, style = Sha.mono(10f))
            if (revealKeys.value) {
                // A missing or empty key at index i shows nothing for that hop, so key and address
                // lists of different lengths cause no failure.
                live.hopWifs.getOrNull(i)?.takeIf { it.isNotEmpty() }?.let { wif ->
                    Text(wif, color = Sha.warn, style = Sha.mono(9f),
                        modifier = Modifier.clickableNoRipple {
                            Haptics.tap(); clipboard.setText(AnnotatedString(wif))
                        })
                }
            }
        }
        // SecureFlag is composed only while the keys are on screen. Hiding the keys just clears
        // the flag, with no confirmation.
        if (revealKeys.value) {
            SecureFlag()
            Text(stringResource(R.string.ric_copy_key), color = Sha.ppDim, style = Sha.mono(9f))
            sheetBtn(stringResource(R.string.ric_hide_keys), Sha.ppDim) { revealKeys.value = false }
        } else if (live.hopWifs.any { it.isNotEmpty() }) {
            // This button appears only when at least one hop key is non-empty. confirmRevealKeys
            // receives the state, so whether revealKeys becomes true is up to it.
            sheetBtn(stringResource(R.string.ric_reveal_keys), Sha.warn) {
                Haptics.tap()
                scope.launch { confirmRevealKeys(ctx, revealKeys) }
            }
        }

        // Retry and sweep are offered only for a chain that is neither complete nor swept. Retry
        // also needs stored raw transactions.
        if (!live.isComplete && live.status != "swept") {
            if (live.rawTxs != null) {
                sheetBtn(
                    stringResource(if (retrying.value) R.string.ric_retrying else R.string.ric_retry),
                    Sha.pp, enabled = !retrying.value,
                    onClick = RetryRicochetAction(scope, retrying, retryErr, ctx, live),
                )
                retryErr.value?.let { Text(it, color = Sha.danger, style = Sha.mono(10f)) }
            }
            // Whether the sweep section appears at all depends only on sweepableHop returning
            // non-null.
            if (RicochetSweep.sweepableHop(live) != null) {
                // The rate is the normal preset, or the fixed fallback 2 before estimates load. It
                // is read again on each recomposition and passed to the build action.
                val rate = presets?.normal ?: 2L
                Text(stringResource(R.string.ric_sweep_explain), color = Sha.ppDim, style = Sha.mono(9f))
                val b = built.value
                // The sweep has two steps. While nothing is built, the button builds a sweep; once
                // built holds a result, review rows and a confirm button take its place.
                if (b == null) {
                    sheetBtn(
                        stringResource(if (sweepBusy.value) R.string.ric_sweep_building else R.string.ric_sweep_button),
                        Sha.warn, enabled = !sweepBusy.value,
                        onClick = SweepBuildAction(scope, built, sweepMsg, sweepBusy, RicochetSweep, ctx, live, rate, sweepErr),
                    )
                } else {
                    sectionLabel(stringResource(R.string.ric_sweep_review))
                    kv(stringResource(R.string.ric_sweep_to), shortAddr(b.toAddress), Sha.pp)
                    // %,d groups thousands with the default locale's separator; for example, 12345
                    // becomes 12,345 in an English locale.
                    kv(stringResource(R.string.wiz_r_amount), "%,d sats".format(b.amountSats), Sha.pp)
                    kv(stringResource(R.string.wiz_r_fee), "%,d sats".format(b.feeSats), Sha.pp)
                    sheetBtn(stringResource(R.string.ric_sweep_confirm), Sha.warn, filled = true, enabled = !sweepBusy.value) {
                        // The reviewed build b is passed together with the built, sweepMsg and
                        // sweepBusy states, so confirmAndBroadcastSweep reports its outcome
                        // through them.
                        scope.launch { confirmAndBroadcastSweep(ctx, RicochetSweep, b, built, sweepMsg, sweepBusy) }
                    }
                }
                sweepErr.value?.let { Text(it, color = Sha.danger, style = Sha.mono(10f)) }
                // The Boolean in the message pair picks the colour: true is shown as an error and
                // false as success.
                sweepMsg.value?.let { (text, isError) ->
                    Text(text, color = if (isError) Sha.danger else Sha.ok, style = Sha.mono(10f))
                }
            }
        }
    }
}
