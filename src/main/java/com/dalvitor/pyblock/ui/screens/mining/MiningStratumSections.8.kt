package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.CarouselRing
import com.dalvitor.pyblock.data.model.CarouselStats
import com.dalvitor.pyblock.data.model.SV2Stats
import com.dalvitor.pyblock.data.model.SV2Worker
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// ── Carousel ───────────────────────────────────────────────────────────────

@Composable
fun CarouselSection(openMiner: () -> Unit) {
    val color = PyPool.carousel
    var stats by remember { mutableStateOf<CarouselStats?>(null) }
    var ring by remember { mutableStateOf<CarouselRing?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val addresses by AddressStore.addresses.collectAsState()
    val blocks by ShaBlocksFeed.blocks.collectAsState()
    val feedLoaded by ShaBlocksFeed.loaded.collectAsState()

    // Both requests run in parallel. coroutineScope returns only after both finish, so loaded is
    // set once per poll with both values in place. If either request throws, the other is
    // cancelled and the exception propagates, so loaded is not set on that poll.
    SectionPoll {
        coroutineScope {
            launch { stats = PyPool.carouselStats() }
            launch { ring = PyPool.carouselRing() }
        }
        loaded = true
    }

    // Keyed on blocks, so the filter reruns only when the shared feed emits a new list.
    val foundBlocks = remember(blocks) { ShaBlocksFeed.of(blocks, listOf("carousel")) }
    // The carousel fee text is fixed. The lambda returns the same string whatever feeSuffix passes
    // it.
    val fee = stringResource(R.string.shm_mining_fee, "1.5%")
    SectionSubtitle(stringResource(R.string.shm_mining_carousel_sub) + feeSuffix(Stratum.Pool.CAROUSEL) { fee })
    // The error flag is true only after a poll has finished and stats is still null. Before the
    // first poll, both flags are false.
    SectionStatus(loaded, loaded && stats == null, color)

    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        // Each Pair holds two stat slots, and each slot receives its Modifier from MiningKpiCard.
        // Before the ring loads, the ring count reads 0 / 0 rather than a dash.
        MiningKpiCard(listOf(
            { m: Modifier ->
                MiningStat(MiningUnits.th(stats?.hashrateTh), stringResource(R.string.shm_mining_hashrate), color, dim = false, modifier = m)
            } to { m: Modifier ->
                MiningStat(MiningUnits.formatLuck(stats?.luckPct), stringResource(R.string.shm_mining_luck), Sha.ok, dim = true, modifier = m)
            },
            { m: Modifier ->
                MiningStat("${ring?.validMembers ?: 0} / ${ring?.totalMembers ?: 0}", stringResource(R.string.shm_car_stat_ring), Sha.fg, dim = true, modifier = m)
            } to { m: Modifier ->
                MiningStat(stats?.diffTrad?.formatCompact() ?: "—", stringResource(R.string.shm_mining_trad_diff), Sha.ppDim, dim = true, modifier = m)
            },
        ))

        // Ring card — next payouts per miner
        StatusCard(
            card = null,
            content = {
                val list = ring?.miners.orEmpty()
                val mine = addresses.mapNotNull { tracked ->
                    list.find { it.address == tracked.address }
                }
                if (list.isEmpty()) {
                    // An empty miner list shows the loading text whether or not a poll has
                    // finished.
                    Text(
                        stringResource(R.string.shm_mining_loading),
                        color = Sha.ppDim,
                        fontSize = 13.sp,
                    )
                } else if (mine.isEmpty()) {
                    // The ring has miners, but none match a tracked address, so the card offers
                    // the miner screen instead.
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            stringResource(R.string.shm_mining_add_address_explainer),
                            color = Sha.ppDim,
                            fontSize = 13.sp,
                        )
                        MiningPrimaryButton(stringResource(R.string.shm_mining_open_miner)) { openMiner() }
                    }
                } else {
                    // Rows follow the order of the tracked addresses. Ring miners that match no
                    // tracked address are never shown, and a tracked address listed twice shows
                    // its row twice.
                    mine.forEach { m -> CarouselRow(m) }
                }
            }
        )

        // This uses the feed's own loaded flag, not this section's, because the block list comes
        // from ShaBlocksFeed rather than the pool poll.
        FoundBlocksCard(
            title = stringResource(R.string.shm_mining_blocks_by, "CAROUSEL"),
            all = foundBlocks,
            loaded = feedLoaded,
        )

        PoolWebLink("carousel.php", color)
    }
}

@Composable
private fun CarouselRow(m: CarouselMiner) {
    MkRow(
        label = MiningUnits.shortWallet(m.address).uppercase(),
        sub = if (m.valid) stringResource(R.string.shm_car_valid) else stringResource(R.string.shm_car_invalid),
        valid = m.valid,
    ) { PoolDotLabel(Stratum.Pool.CAROUSEL, "${m.playIcon} ${m.playerName ?: stringResource(R.string.shm_mining_unknown)}") }
    // Unlike points and weight, playCount has no null fallback.
    MkRow(stringResource(R.string.shm_car_play_short), m.playCount.toString())
    MkRow(stringResource(R.string.shm_car_points), m.points?.toString() ?: "—")
    // A weight of 12.5 shows as "12.5%", and a null weight shows "—".
    MkRow(stringResource(R.string.shm_car_weight), m.weightPct?.let { "$it%" } ?: "—")
    MkRow(stringResource(R.string.shm_car_payout), MiningUnits.formatCtc(m.payoutCtc))
}

// ── SV² ───────────────────────────────────────────────────────────────────────

@Composable
fun SV2Section(openMiner: () -> Unit) {
    val color = PyPool.sv2
    var stats by remember { mutableStateOf<SV2Stats?>(null) }
    var workers by remember { mutableStateOf<List<SV2Worker>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    val addresses by AddressStore.addresses.collectAsState()
    val blocks by ShaBlocksFeed.blocks.collectAsState()
    val feedLoaded by ShaBlocksFeed.loaded.collectAsState()

    // Same pattern as the carousel poll: both requests run in parallel, and loaded is set only
    // after both complete.
    SectionPoll {
        coroutineScope {
            launch { stats = PyPool.sv2Stats() }
            launch { workers = PyPool.sv2Workers() }
        }
        loaded = true
    }

    val foundSv2 = ShaBlocksFeed.of(blocks, listOf("sv2"))
    // "%s" is filled in with the pool's fee by feeSuffix
    val fee = stringResource(R.string.shm_mining_fee, "%s")

    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        SectionSubtitle(stringResource(R.string.shm_mining_sv2_sub) + feeSuffix(Stratum.Pool.SV2) { fee.replace("%s", it) })

        SectionStatus(loaded, loaded && stats == null, color)

        MiningKpiCard(listOf(
            Pair(
                { m: Modifier -> MiningStat(MiningUnits.th(stats?.hashrate), stringResource(R.string.shm_mining_hashrate), color, modifier = m) },
                { m: Modifier -> MiningStat(stats?.workers?.toString() ?: "—", stringResource(R.string.shm_sv2_stat_workers), Sha.fg, dim = true, modifier = m) },
            ),
            Pair(
                { m: Modifier -> MiningStat(stats?.blocks?.toString() ?: "—", stringResource(R.string.shm_sv2_stat_blocks), Sha.fg, modifier = m) },
                { m: Modifier -> MiningStat(MiningUnits.sci(stats?.bestdiff), stringResource(R.string.shm_mining_best_diff), Sha.ppDim, dim = true, modifier = m) },
            ),
        ))

        // Workers of the tracked addresses
        val visibleRows = addresses.mapNotNull { tracked ->
            workers.firstOrNull { it.address == tracked.address }
        }
        // Only the first worker matching each tracked address is shown, in tracked-address order.
        StatusCard {
            when {
                // Before the first poll this shows the loading text. After a poll, the same empty
                // state shows the empty-leaderboard text.
                visibleRows.isEmpty() -> {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            if (loaded) stringResource(R.string.empty_leaderboard)
                            else stringResource(R.string.shm_mining_loading),
                            color = Sha.ppDim,
                            fontSize = 13.sp,
                        )
                        MiningPrimaryButton(stringResource(R.string.shm_mining_open_miner)) { openMiner() }
                    }
                }
                else -> {
                    visibleRows.forEachIndexed { _, w ->
                        SV2Row(w)
                    }
                }
            }
        }

        // ETA card
        MiningEtaCard(
            hashrate = stats?.hashrate,
            nextBlock = foundSv2.firstOrNull()?.let { b -> b.height to (b.timestamp?.toDouble()) },
            color = color,
        )

        // The loaded flag here is the shared feed's, independent of whether the SV2 poll has
        // finished.
        FoundBlocksCard(
            title = stringResource(R.string.shm_mining_blocks_by, "SV2"),
            all = foundSv2,
            loaded = feedLoaded,
        )

        PoolWebLink("sv2.php", color)
    }
}

@Composable
private fun SV2Row(w: SV2Worker) {
    MkRow(
        label = MiningUnits.shortWallet(w.address).uppercase(),
        sub = if (w.valid) stringResource(R.string.shm_car_valid) else stringResource(R.string.shm_car_invalid),
        valid = w.valid,
    ) { PoolDotLabel(Stratum.Pool.SV2, MiningUnits.shortWallet(w.address)) }
    MkRow(stringResource(R.string.shm_mining_hashrate), MiningUnits.th(w.hashrateTh))
    MkRow(stringResource(R.string.shm_mining_best_diff), w.bestdiff?.let { MiningUnits.formatCount(it, 4) } ?: "—")
    MkRow(stringResource(R.string.shm_sv2_stat_blocks), w.blocks.toString())
}
