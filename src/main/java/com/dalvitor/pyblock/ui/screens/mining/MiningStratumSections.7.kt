package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.CarouselRing
import com.dalvitor.pyblock.data.model.CarouselStats
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard
import kotlinx.coroutines.coroutineScope

@Composable
fun CarouselSection() {
    val accent = PyPool.Carousel
    var stats by remember { mutableStateOf<CarouselStats?>(null) }
    var ring by remember { mutableStateOf<CarouselRing?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val shaBlocks by ShaBlocksFeed.blocks.collectAsState()
    val shaLoaded by ShaBlocksFeed.loaded.collectAsState()
    // coroutineScope suspends until every coroutine started inside it finishes, so loaded becomes
    // true only after both ring and stats have been set or left unset. If the block throws, loaded
    // stays false.
    SectionPoll {
        coroutineScope {
            loadCarouselData(
                setRing = { ring = it },
                setStats = { stats = it })
        }
        loaded = true
    }
    val blocks = ShaBlocksFeed.of(shaBlocks, listOf("carousel", "tmpl"))
    // Fee template with a "%s" placeholder, filled in by feeSuffix.
    val fee = stringResource(R.string.shm_mining_fee, "%s")
    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        SectionSubtitle(
            stringResource(R.string.shm_mining_carousel_sub) +
                feeSuffix(Stratum.Pool.CAROUSEL) { fee.replace("%s", it) }
        )
        // Empty is reported only after a load has finished without stats. Before that, a null
        // stats still counts as loading.
        SectionStatus(
            loaded = loaded,
            empty = loaded && stats == null,
            color = accent
        )
        MiningKpiCard(
            listOf(
                Pair(
                    { m: Modifier ->
                        MiningStat(
                            MiningUnits.hashrate(stats?.hashrateTh),
                            stringResource(R.string.shm_mining_hashrate),
                            accent,
                            true,
                            modifier = m
                        )
                    },
                    { m: Modifier ->
                        MiningStat(
                            stats?.miners?.toString() ?: "—",
                            stringResource(R.string.shm_mining_miners),
                            Sha.fg,
                            true,
                            modifier = m
                        )
                    }
                ),
                Pair(
                    { m: Modifier ->
                        MiningStat(
                            stats?.suppliers?.toString() ?: "—",
                            stringResource(R.string.shm_mining_suppliers_publishing),
                            Sha.fg,
                            modifier = m
                        )
                    },
                    { m: Modifier ->
                        MiningStat(
                            MiningUnits.sci(stats?.bestdiff),
                            stringResource(R.string.shm_mining_best_diff),
                            Sha.ppDim,
                            true,
                            modifier = m
                        )
                    }
                )
            )
        )
        Column(
            modifier = Modifier.fillMaxWidth().shaCard(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            MiningTitle(stringResource(R.string.shm_carousel_now_mining))
            // A missing ring gives an empty list, which falls through to the placeholder below.
            val slots = ring?.rotations.orEmpty()
            val current = slots.firstOrNull()
            // The first rotation is the one being mined now. Without one, "—" shows until loaded,
            // then the no-data text.
            if (current != null) {
                ShaLine(
                    text = current.supplier,
                    style = Sha.mono(16f, FontWeight.ExtraBold),
                    color = Sha.hero,
                    fraction = 0.6f
                )
                // Show at most four suppliers after the current one. With 7 rotations, slots 2 to
                // 5 appear and the last two are left out.
                val upcoming = slots.drop(1).take(4)
                if (upcoming.isNotEmpty())
                    MiningNote(
                        stringResource(
                            R.string.shm_mining_then,
                            upcoming.joinToString(" · ") { it.supplier })
                    )
            } else
                Text(
                    text =
                        if (loaded) stringResource(R.string.shm_stats_no_data)
                        else "—",
                    color = Sha.faint,
                    style = Sha.mono(10f)
                )
        }
        StatusCard {
            Text(stringResource(R.string.shm_carousel_status))
        }
        // The ETA takes the first entry of blocks as its reference. The pair is null when no block
        // is known, and its timestamp is null when that block has none.
        MiningEtaCard(
            stats?.hashrateTh,
            blocks.firstOrNull()?.let { it.height to it.timestamp?.toDouble() },
            accent
        )
        FoundBlocksCard(
            stringResource(R.string.shm_mining_blocks_by, "CAROUSEL"),
            blocks,
            shaLoaded
        )
        PoolWebLink("carousel.php", accent)
    }
}
