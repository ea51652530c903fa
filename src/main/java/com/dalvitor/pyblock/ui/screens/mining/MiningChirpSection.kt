/*
 * Shows the Chirp pool mining card. It fetches the pool's miners and stats once, and raises a flag
 * when tracked addresses have gone three seconds with no miners loaded. It then hands these
 * values, plus the summed miner weight, to the shared section layout. Because the miners list
 * drives both the timing effect and the status content, a successful fetch clears the flag and
 * updates the content together.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.model.ChirpStats
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
private fun ChirpSection(trackedState: State<List<TrackedAddress>>, onTrackMiner: () -> Unit) {
    val tracked by trackedState
    var miners by remember { mutableStateOf<List<ChirpMiner>>(emptyList()) }
    var hasFetched by remember { mutableStateOf(false) }
    // Keyed on tracked and miners, so this reruns with the current values
    // whenever either of them changes.
    LaunchedEffect(tracked, miners) {
        if (tracked.isNotEmpty() && miners.isEmpty()) {
            // If tracked or miners changes during this wait, the effect restarts and the flag is
            // not set. For example, adding a tracked address at 0s and loading miners at 2s leaves
            // it false.
            delay(3000)
            hasFetched = true
        } else {
            hasFetched = false
        }
    }

    // Pool-level stats for the chirp pool.
    var stats by remember { mutableStateOf<ChirpStats?>(null) }
    // A failed fetch keeps what was shown.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. Miners are fetched before stats, so the stats
        // request waits until the miners request finishes.
        fetchChirpMiners()?.let { miners = it }
        // runCatching turns any thrown error into null, which leaves stats unchanged.
        runCatching { ApiClient.api.chirpStats() }.getOrNull()?.let { stats = it }
    }

    val shareWord = stringResource(R.string.shm_chirp_share)
    val sharesWord = stringResource(R.string.shm_chirp_shares)
    BtcSectionCompt(
        stage = PyPool.chirp,
        title = stringResource(R.string.shm_chirp_miner_title),
        subtitle = stringResource(R.string.shm_chirp_miner_sub),
        poolLabel = stringResource(R.string.shm_mining_pool),
        poolValue = Stratum.Pool.CHIRP.host,
        modifier = Modifier.padding(top = 8.dp),
        // Network hashrate — the whole Chirp pool's estimated throughput.
        stat = { m ->
            MiningStat(
                MiningUnits.th(stats?.hashrate),
                stringResource(R.string.shm_chirp_stat_hashrate),
                PyPool.chirp,
                modifier = m
            )
        }
    ) {
        // The total weight is recomputed on each recomposition. Weights of 2 and 3 pass 5, and an
        // empty list passes 0.
        chirpStatusContent(PyPool.chirp, onTrackMiner, miners, tracked, hasFetched,
            miners.sumOf { it.weight }, shareWord, sharesWord, stats)
    }
}
