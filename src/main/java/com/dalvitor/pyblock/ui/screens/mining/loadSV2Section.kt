package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.model.SV2Stats
import com.dalvitor.pyblock.data.model.SV2Worker
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Reload the SV2 network activity. State is only updated for non-null results,
 * so a failed poll never blanks the on-screen figures. */
internal suspend fun CoroutineScope.loadSV2Section(stats: MutableState<SV2Stats?>, workers: MutableState<List<SV2Worker>>) {
    // All four loads start before the first await, so one slow request does not hold up the
    // others.
    val s = async { ApiClient.sv2PoolStats() }
    val w = async { ApiClient.sv2Workers() }
    val c = async { ShareCounters.load() }
    val f = async { OperatorFees.load() }
    s.await()?.let { stats.value = it }
    w.await()?.let { workers.value = it.miners }
    // These results are discarded, but awaiting them means the function returns only after every
    // load finishes.
    c.await(); f.await()
}
