/*
 * A Compose screen takes a payout address, fetches the pool's full worker map, picks the entry for
 * that address and lists its workers with status and hashrates. Search state lives in remembered
 * state inside WorkerSearchScreen and is written back through setter lambdas handed to search,
 * which runs the request on the screen's coroutine scope. A file-level sequence counter drops
 * responses from searches that a newer one has replaced. Each WorkerRow reads RigWatchStore flows
 * to show and toggle an offline alert for its worker. Users who are not whales are sent to the
 * paywall from the push note.
 */
package com.dalvitor.pyblock.ui.screens.workers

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.AddressWorkers
import com.dalvitor.pyblock.data.model.WorkerInfo
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.ChainStore
import com.dalvitor.pyblock.data.store.RigWatchStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.components.RetroTextField
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.moduleFrame
import com.dalvitor.pyblock.ui.theme.neonText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Looks up workers by payout address. */
@Composable
fun WorkerSearchScreen() {
    // Holds the raw field text; search trims it, so leading or trailing spaces never reach the
    // lookup.
    var query by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<AddressWorkers?>(null) }
    // searching shows the spinner, and hasSearched keeps the results section hidden until the
    // first non-blank search.
    var searching by remember { mutableStateOf(false) }
    var hasSearched by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Worker rows show the rig-watch arm state, so load it.
    LaunchedEffect(Unit) { RigWatchStore.refresh() }

    Box(Modifier.fillMaxSize().background(PyTheme.bg)) {
        // Drawn before the Column, so the starfield sits behind all content.
        Starfield()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        ) {
            MarqueeTitle(stringResource(R.string.wsearch_header))
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.wsearch_subtitle), style = PyType.mono(12f),
                color = PyTheme.cyan.copy(alpha = 0.8f))
            Spacer(Modifier.height(12.dp))
            RetroTextField(query, { query = it }, "bc1q...")
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.wsearch_search_button), style = PyType.mono(14f), color = PyTheme.magenta,
                letterSpacing = 2.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .border(1.dp, PyTheme.magenta, RectangleShape)
                    .clickableNoRipple {
                        // search is a plain function outside composition, so it receives setters
                        // rather than the state variables themselves.
                        Haptics.thock(); search(scope, query, { searching = it }, { hasSearched = it }, { result = it })
                    }.padding(vertical = 10.dp),
            )
            Spacer(Modifier.height(16.dp))

            // searching is checked first, so the spinner replaces any earlier results while a
            // request is in flight.
            when {
                searching -> Row(Modifier.fillMaxWidth().padding(vertical = 20.dp),
                    horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = PyTheme.primary)
                }

                hasSearched -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.wsearch_workers_label), style = PyType.mono(14f), color = PyTheme.yellow,
                            letterSpacing = 3.sp,
                        )
                        Spacer(Modifier.weight(1f))
                        // result is null when the fetch failed or the address was not in the map;
                        // the total is then left out.
                        result?.let { ar ->
                            Text(stringResource(R.string.wsearch_workers_total, ar.workers),
                                style = PyType.mono(12f), color = PyTheme.cyan)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // orEmpty makes a null result and an empty worker list both show the
                    // no-workers message.
                    val workers = result?.worker.orEmpty()
                    if (workers.isEmpty()) {
                        Text(stringResource(R.string.wsearch_no_workers),
                            style = PyType.mono(13f), color = PyTheme.primaryDim,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp))
                    } else workers.forEach { w ->
                        WorkerRow(w)
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}

/**
 * Shared by every instance of the screen and not Compose state, so incrementing it never triggers
 * recomposition.
 */
private var searchSeq = 0

private fun search(
    scope: kotlinx.coroutines.CoroutineScope,
    query: String,
    setSearching: (Boolean) -> Unit,
    setHasSearched: (Boolean) -> Unit,
    setResult: (AddressWorkers?) -> Unit,
) {
    val address = query.trim()
    // A blank query changes no state, so the previous results stay on screen.
    if (address.isEmpty()) return
    // Clearing the result here removes the old rows at once instead of showing them under the
    // spinner.
    setSearching(true); setHasSearched(true); setResult(null)
    // Each search takes the next number; if search A gets 1 and search B gets 2, A's late response
    // sees searchSeq 2 and is ignored.
    val seq = ++searchSeq
    scope.launch {
        // The account is read from the map keyed by address; failures yield null.
        val account = runCatching { ApiClient.api.allWorkers()[address] }.getOrNull()
        // A stale response touches neither result nor searching, leaving the spinner up until the
        // newest search finishes.
        if (seq != searchSeq) return@launch
        setResult(account)
        setSearching(false)
    }
}

@Composable
private fun WorkerRow(w: WorkerInfo) {
    // The display name is the text after the first dot: "bc1qabc.rig2" gives "rig2", while
    // "bc1qabc" has no dot, gives "" and falls back to the default label.
    val name = w.workername.substringAfter('.', "").ifEmpty { stringResource(R.string.wsearch_default_worker) }
    // The current time is cut to whole seconds before lastshare is subtracted; it is computed only
    // on recomposition, so a row does not turn offline by itself while idle.
    val staleSecs = System.currentTimeMillis() / 1000 - w.lastshare
    // No share for more than 10 minutes reads as offline.
    val offline = staleSecs > 600
    val color = if (offline) PyTheme.danger else PyTheme.primary

    // Arm a push alert for this worker.
    val rw by RigWatchStore.state.collectAsState()
    val grace by RigWatchStore.graceDefault.collectAsState()
    // substringBefore returns the whole name when there is no dot, so a bare address maps to
    // itself.
    val address = w.workername.substringBefore('.')
    // A name without a suffix yields null rather than "", so it matches targets stored with a null
    // worker name.
    val worker = w.workername.substringAfter('.', "").ifEmpty { null }
    val armScope = rememberCoroutineScope()
    // Set for the length of the store call, so extra taps cannot launch overlapping arm or disarm
    // requests.
    var armBusy by remember { mutableStateOf(false) }
    var armWarning by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxWidth().moduleFrame(color).padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // ◆ online, ✗ offline.
            Text(if (offline) "✗ " else "◆ ", style = PyType.mono(13f), color = color)
            Text(name, style = PyType.mono(14f), color = color,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            // 1m hashrate, highlighted.
            Text(w.hashrate1m, style = PyType.mono(15f).neonText(PyTheme.yellow), color = PyTheme.yellow)
        }
        Spacer(Modifier.height(2.dp))
        Text(stringResource(R.string.wsearch_hashrate_1h_1d, w.hashrate1hr, w.hashrate1d),
            style = PyType.mono(10f), color = PyTheme.cyan.copy(alpha = 0.7f))

        // Arm/disarm button, shown when rig watch is enabled.
        if (rw.enabled) {
            Spacer(Modifier.height(8.dp))
            // A target counts only if address, worker and the "offline" kind all match; other
            // alert kinds for this worker are ignored.
            val isArmed = rw.targets.firstOrNull {
                it.btcAddress == address && it.workerName == worker && it.kind == "offline"
            }
            Text(when {
                    armBusy -> "…"
                    isArmed != null -> stringResource(R.string.wsearch_alert_armed)
                    else -> stringResource(R.string.wsearch_arm_alert)
                }, style = PyType.mono(12f),
                color = if (isArmed != null) PyTheme.bg else PyTheme.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .background(if (isArmed != null) PyTheme.primary else Color.Transparent)
                    .border(1.dp, PyTheme.primary, RectangleShape)
                    .clickableNoRipple {
                        Haptics.select()
                        // The haptic fires before this check, so busy taps are still felt even
                        // though they do nothing.
                        if (armBusy) return@clickableNoRipple
                        armBusy = true
                        armScope.launch {
                            // isArmed is the value captured when the row last composed, so this
                            // branch follows the label the user saw.
                            if (isArmed == null) {
                                // armOffline's return value is kept as a warning and shown under
                                // the button; null means there is nothing to show.
                                armWarning = RigWatchStore.armOffline(
                                    address, worker,
                                    ChainStore.wire,
                                )
                            } else {
                                // Disarming clears any warning left from an earlier arm attempt.
                                RigWatchStore.disarm(isArmed)
                                armWarning = null
                            }
                            armBusy = false
                        }
                    }.padding(vertical = 8.dp),
            )
            armWarning?.let { warn ->
                Text(stringResource(R.string.wsearch_warning, warn), style = PyType.mono(9f),
                    color = PyTheme.yellow, modifier = Modifier.padding(top = 3.dp))
            }
            // grace / 60 is integer division, so 600 becomes 10 and 90 becomes 1.
            val pushCopy = if (rw.isWhale) stringResource(R.string.wsearch_push_whale, grace / 60) else stringResource(R.string.wsearch_push_basic, grace / 60)
            // Non-whale users: a tap opens the paywall.
            val onLockTap = if (rw.isWhale) Modifier else Modifier.clickableNoRipple {
                Haptics.tap()
                // The paywall opens with the rig-watch gate as its context.
                PaywallBus.present(PaywallContext.gate(TierGate.RIG_WATCH))
            }
            Text(pushCopy,
                style = PyType.mono(9f), color = PyTheme.primaryDim,
                modifier = onLockTap.padding(top = 3.dp))
        }
    }
}
