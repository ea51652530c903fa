/*
 * Starts four loads concurrently in the caller's scope, then writes the stats and miners results
 * into the given states; the function returns only after all four loads finish.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.model.ChirpStats
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadChirpData(
    stats: MutableState<ChirpStats?>,
    miners: MutableState<List<ChirpMiner>?>,
) {
    val s1 = async { runCatching { ApiClient.api.chirpStats() }.getOrNull() }
    val s2 = async { fetchChirpMiners() }
    val s3 = async { loadChirpChainInfo() }
    val s4 = async { loadChirpBlocks() }
    // A null result, including a failure caught by runCatching, leaves the previous state value in
    // place.
    s1.await()?.let { stats.value = it }
    s2.await()?.let { miners.value = it }
    s3.await()
    s4.await()
}
