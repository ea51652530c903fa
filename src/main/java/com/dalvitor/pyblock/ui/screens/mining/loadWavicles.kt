package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadWavicles(stats: MutableState<WaviclesStats?>, offline: MutableState<Boolean>) {
    // This starts first so the chain info loads alongside the stats request, and is awaited last.
    val c = async { ShaChainInfo.load() }
    // Only an ok response for the sha256 chain (or one naming no chain) is shown;
    // any other response marks the section offline, as does a failure with nothing shown yet.
    val got = runCatching { ApiClient.api.waviclesStats() }.getOrNull()
    if (got != null && got.ok == true && (got.chain == null || got.chain == "sha256")) {
        stats.value = got; offline.value = false
    } else if (got != null || stats.value == null) {
        offline.value = true
    }
    c.await()
}
