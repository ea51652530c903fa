package com.dalvitor.pyblock.ui.screens.mining

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.model.ChirpStats
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.ui.screens.stats.VerifyDrawScreen
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.coroutineScope

@Composable
fun ChirpSection(openMiner: () -> Unit) {
    val chirpColor = PyPool.chirp
    var stats by remember { mutableStateOf<ChirpStats?>(null) }
    var miners by remember { mutableStateOf(emptyList<ChirpMiner>()) }
    var loaded by remember { mutableStateOf(false) }
    var verifyOpen by remember { mutableStateOf(false) }
    val wallet by AddressStore.addresses.collectAsState()
    val feedBlocks by ShaBlocksFeed.blocks.collectAsState()
    val feedLoaded by ShaBlocksFeed.loaded.collectAsState()
    SectionPoll {
        coroutineScope {
            // A failed fetch leaves stats null and miners empty instead of throwing, so one
            // failing call doesn't stop the other or the poll.
            stats = runCatching { MiningClient.chirpStats() }.getOrNull()
            miners = runCatching { MiningClient.chirp().miners }.getOrDefault(emptyList())
        }
        // Set after both fetches, whether or not they succeeded.
        loaded = true
    }
    val blocks = ShaBlocksFeed.of(feedBlocks, listOf("chirp"))
    val eligible = miners.filter { it.eligible }
    // Total weight counts eligible miners only; ineligible weight is excluded.
    val total = eligible.sumOf { it.weight }
    // The fee text is resolved here with "%s" left in place; the lambda swaps in the value later.
    val fee = stringResource(R.string.shm_mining_fee, "%s")
    Column(
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionSubtitle(stringResource(R.string.shm_mining_chirp_sub) + feeSuffix(Stratum.Pool.CHIRP, { fee.replace("%s", it) }))
        // Offline is reported only after the first poll has finished with no stats, so the initial
        // loading state never reads as offline.
        SectionStatus(loaded = loaded, offline = loaded && stats == null, color = chirpColor)
        
        // KPIs
        MiningKpiCard(cards = listOf(
            @Composable { m: Modifier -> chirpRateCard(chirpColor, stats, m) } to @Composable { m: Modifier ->
                MiningStat(stats?.workers?.toString() ?: "—", stringResource(R.string.shm_chirp_stat_workers), Sha.fg, true, modifier = m)
            },
            @Composable { m: Modifier ->
                MiningStat(stats?.blocks?.toString() ?: "—", stringResource(R.string.shm_chirp_stat_blocks), Sha.fg, modifier = m)
            } to @Composable { m: Modifier ->
                MiningStat(stats?.candidates?.toString() ?: "—", stringResource(R.string.shm_chirp_stat_candidates), Sha.ppDim, true, modifier = m)
            }
        ))
        
        // Status
        val mine = wallet.mapNotNull { w -> miners.find { it.address == w.address } }
        // Resolved once here because the same texts feed both the status badge and the status
        // content.
        val eligibleText = stringResource(R.string.shm_chirp_status_eligible)
        val notYetText = stringResource(R.string.shm_chirp_status_not_yet)
        // Status is shown only when exactly one saved address matches a miner. No match, or
        // several, gives null.
        val status = when (mine.size) {
            1 -> if (mine[0].eligible) eligibleText to Sha.ok else notYetText to Sha.warn
            else -> null
        }
        StatusCard(status) {
            chirpStatusContent(chirpColor, openMiner, mine, wallet, loaded, total, eligibleText, notYetText, stats)
        }
        
        // ETA
        MiningEtaCard(stats?.hashrate, blocks.firstOrNull()?.let { it.height to it.timestamp?.toDouble() }, chirpColor)
        
        // Blocks
        FoundBlocksCard(stringResource(R.string.shm_mining_blocks_by, "CHIRP"), blocks, feedLoaded)
        
        // Verify
        MiningQuietRow(null, stringResource(R.string.shm_chirp_verify_the_draw)) { verifyOpen = true }
        
        PoolWebLink("chirp.php", chirpColor)
    }
    if (verifyOpen) {
        // Platform default width is off so the Box can fill the screen.
        Dialog(onDismissRequest = { verifyOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Back closes the dialog rather than leaving the screen.
            BackHandler { verifyOpen = false }
            Box(Modifier.fillMaxSize().background(Sha.bg)) {
                VerifyDrawScreen(miners, onBack = { verifyOpen = false })
            }
        }
    }
}
