/*
 * Renders the carousel pool section of the mining screen. CarouselSection polls pool stats and
 * ring membership into local Compose state, and also collects the tracked addresses and the shared
 * found-blocks feed. From these it builds a KPI card, a card with the payout rows of each tracked
 * miner found in the ring, a found-blocks card filtered to this pool, and a web link. CarouselRow
 * draws one matched miner as a header row followed by detail rows.
 */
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// ── Carousel ───────────────────────────────────────────────────────────────

@Composable
fun CarouselSection(openMiner: () -> Unit) {
    val color = PyPool.carousel
    // stats and ring stay null until a poll assigns them, and a later failed poll leaves the last
    // values in place.
    var stats by remember { mutableStateOf<CarouselStats?>(null) }
    var ring by remember { mutableStateOf<CarouselRing?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val addresses by AddressStore.addresses.collectAsState()
    val blocks by ShaBlocksFeed.blocks.collectAsState()
    val feedLoaded by ShaBlocksFeed.loaded.collectAsState()

    // Both requests run in parallel. coroutineScope returns only after both finish, so loaded is
    // set once per poll with both values in place. If either request throws, the other is
    // cancelled, loaded is still set so the section can leave its loading state, and the
    // exception propagates.
    SectionPoll {
        try {
            coroutineScope {
                launch { stats = PyPool.carouselStats() }
                launch { ring = PyPool.carouselRing() }
            }
        } catch (e: Exception) {
            // A cancellation, unlike a failure, leaves loaded unchanged before rethrowing.
            if (e !is CancellationException) loaded = true
            throw e
        }
        loaded = true
    }

    // Keyed on blocks, so the feed is filtered to carousel entries again only when the block list
    // changes.
    val foundBlocks = remember(blocks) { ShaBlocksFeed.of(blocks, listOf("carousel")) }
    val fee = stringResource(R.string.shm_mining_fee, "1.5%")
    SectionSubtitle(stringResource(R.string.shm_mining_carousel_sub) + feeSuffix(Stratum.Pool.CAROUSEL) { fee })
    // The second flag is true only when loading has finished and stats is still null. For example,
    // if the first poll fails, loaded becomes true with stats null and the flag turns true, but if
    // a later poll fails, the earlier stats keep it false.
    SectionStatus(loaded, loaded && stats == null, color)

    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        // Each pair holds two stat lambdas that take their Modifier from MiningKpiCard. Missing
        // data falls back to a placeholder: a null ring shows "0 / 0", and a null diffTrad shows
        // "—".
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
                if (list.isEmpty() && !loaded) {
                    // An empty miner list shows the loading text until a poll has finished.
                    Text(
                        stringResource(R.string.shm_mining_loading),
                        color = Sha.ppDim,
                        fontSize = 13.sp,
                    )
                } else if (mine.isEmpty()) {
                    // The ring is empty or none of its miners match a tracked address, so the
                    // card offers the miner screen instead.
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            stringResource(R.string.shm_mining_add_address_explainer),
                            color = Sha.ppDim,
                            fontSize = 13.sp,
                        )
                        MiningPrimaryButton(stringResource(R.string.shm_mining_open_miner)) { openMiner() }
                    }
                } else {
                    // mine follows the order of the tracked addresses, not ring order, and find
                    // takes only the first ring entry for each address, so each tracked address
                    // yields at most one group of rows.
                    mine.forEach { m -> CarouselRow(m) }
                }
            }
        )

        // Its loading state comes from the shared feed's own flag, not from this section's poll.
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
    // The header shows the shortened wallet in uppercase, and m.valid picks both the sub text and
    // the valid flag. The trailing label joins the play icon with the player name, or with the
    // unknown string when the name is null.
    MkRow(
        label = MiningUnits.shortWallet(m.address).uppercase(),
        sub = if (m.valid) stringResource(R.string.shm_car_valid) else stringResource(R.string.shm_car_invalid),
        valid = m.valid,
    ) { PoolDotLabel(Stratum.Pool.CAROUSEL, "${m.playIcon} ${m.playerName ?: stringResource(R.string.shm_mining_unknown)}") }
    MkRow(stringResource(R.string.shm_car_play_short), m.playCount.toString())
    // Nullable points and weight show "—" when absent.
    MkRow(stringResource(R.string.shm_car_points), m.points?.toString() ?: "—")
    // A present weight gets a percent sign appended, so 12.5 becomes "12.5%".
    MkRow(stringResource(R.string.shm_car_weight), m.weightPct?.let { "$it%" } ?: "—")
    MkRow(stringResource(R.string.shm_car_payout), MiningUnits.formatCtc(m.payoutCtc))
}
