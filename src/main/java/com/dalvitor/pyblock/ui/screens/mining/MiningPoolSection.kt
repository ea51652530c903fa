/*
 * Builds the mining pool section from several live sources: the StatsViewModel state, the
 * MiningModel refresh tick, and the ShaChainInfo difficulty and tip flows. While the screen is
 * resumed it polls pool stats, and it forwards fresh odds and blocks to ShaChainInfo and
 * ShaBlockChime. On each recomposition it derives per-pool TH/s, a total hashrate, a worker count
 * and a block height, then lays out a height row, a KPI card, per-stratum share bars, recent
 * blocks and two quiet rows. The hashrate-history bottom sheet reads the same model instance, and
 * its pool and range choices go back through the model's setters.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.HashrateChart
import com.dalvitor.pyblock.ui.components.RangePicker
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.stats.ChartPool
import com.dalvitor.pyblock.ui.screens.stats.StatsViewModel
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaBottomSheet
import com.dalvitor.pyblock.ui.sha.ShaFit
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard

/**
 * Holds no state of its own beyond two remembered flags; everything else is recomputed from the
 * collected flows on each recomposition.
 */
@Composable
fun MiningPoolSection() {
    val model: StatsViewModel = viewModel()
    val uiState by model.state.collectAsState()
    val refreshTick by MiningModel.refreshTick.collectAsState()
    val ctx = LocalContext.current
    val networkDifficulty by ShaChainInfo.difficulty.collectAsState()
    val chainTip by ShaChainInfo.tip.collectAsState()
    // Only ever flips from true to false, in the effect below. remember keeps it across
    // recompositions but not if this section leaves composition.
    var firstLoad by remember { mutableStateOf(true) }
    var showChart by remember { mutableStateOf(false) }
    // Poll the pool stats while the screen is RESUMED; restarts on every refresh tick.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A new refreshTick cancels the previous coroutine and launches a fresh one. Whenever the
    // lifecycle drops below RESUMED, repeatOnLifecycle cancels the running pollStats block and
    // starts it again on resume.
    LaunchedEffect(refreshTick) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            model.pollStats()
        }
    }

    // Re-runs whenever loading, odds or blocks change. The let calls skip null values, so
    // ShaChainInfo.take and ShaBlockChime.observe only ever receive non-null data.
    LaunchedEffect(uiState.loading, uiState.odds, uiState.blocks) {
        if (!uiState.loading) firstLoad = false
        uiState.odds?.let(ShaChainInfo::take)
        uiState.blocks?.let(ShaBlockChime::observe)
    }

    // Per-pool TH/s; Wavicles reports GH/s, so divide by 1000. Hidden while Wavicles is offline.
    val wavHps = if (uiState.wavOffline) null else uiState.wavicles?.hashrate?.poolGhs?.div(1000.0)

    // A key of null-free text drives both the Segment lookup and the pool colour. th is null when
    // a pool has no data, and legacy only adds a tag.
    data class PoolStat(val key: String, val label: String, val th: Double?, val legacy: Boolean)

    // The order matters: the first three entries keep this order in the stratum card, and the
    // remaining ones are re-sorted by hashrate there.
    val poolList = listOf(
        PoolStat("wavicles", "WAVICLES", wavHps, false),
        PoolStat("chirp", "CHIRP", uiState.chirp?.hashrate, false),
        PoolStat("carousel", "CAROUSEL", uiState.carousel?.hashrateTh, false),
        PoolStat("sv2", "SV2", uiState.sv2?.hashrate, false),
        PoolStat("datum", "DATUM", uiState.datum?.hashrate1m, true),
    )
    // Null pools are dropped before summing, so if every pool is null the total is 0.0, which the
    // code below treats as no data. For example, 120, null, 30, 0 and 50 give 200.
    val totalTh = poolList.mapNotNull { it.th }.sum()
    // Aggregate worker count across pools. Wavicles workers = live window identities;
    // hidden while Wavicles is offline.
    val wavWorkers = if (uiState.wavOffline) null else uiState.wavicles?.window?.identities
    // Zero counts are kept; only null sources are dropped. For example, 4, null, 2, null and null
    // give 6.
    val workersAll = listOfNotNull(wavWorkers, uiState.carousel?.miners,
        uiState.datum?.workers, uiState.sv2?.workers, uiState.chirp?.workers)
    // Stays null only when no pool reports workers, so the KPI shows "—" rather than 0.
    val totalWorkers = workersAll.takeIf { it.isNotEmpty() }?.sum()

    val blocks = uiState.blocks ?: emptyList()
    // Newest first by height. This one sorted list feeds both the height fallback and the
    // mined-blocks list.
    val sortedBlocks = blocks.sortedByDescending { it.height }
    // The fallback chain runs odds height (only if above 0), then chain tip, then the highest
    // mined block. For example, odds height 0, tip null and blocks 840000 and 839990 give 840000.
    // If all three are missing, the value is null and the row shows "—".
    val displayHeight = uiState.odds?.height?.takeIf { it > 0 } ?: chainTip ?: sortedBlocks.firstOrNull()?.height

    Column(verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.Start) {
        val heightText = displayHeight?.toString() ?: "—"
        // The accessibility label is formatted from the same text shown on screen. The merged
        // semantics below makes the row read as one item.
        val heightA11y = stringResource(R.string.shm_mining_height_a11y, heightText)
        // Live block height with a status dot (green while there is no error).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    contentDescription = heightA11y
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                heightText,
                color = Sha.ppDim,
                letterSpacing = 1.sp,
                style = Sha.mono(11f, FontWeight.Bold),
            )
            Spacer(Modifier.width(6.dp))
            // The dot reflects only whether uiState.error is null, not whether loading has
            // finished.
            Box(
                Modifier
                    .size(7.dp)
                    .background(if (uiState.error == null) Sha.ok else Sha.danger, CircleShape),
            )
        }
        // Loading text until the first load completes, then the error (if any).
        if (firstLoad) {
            Text(
                stringResource(R.string.shm_mining_loading),
                color = Sha.pp,
                style = Sha.mono(10f),
            )
        } else {
            // Errors are only shown once firstLoad is false, so an error during the first load
            // stays hidden behind the loading text.
            uiState.error?.let {
                Text(it, color = Sha.danger, style = Sha.mono(10f))
            }
        }

        // KPI card
        MiningKpiCard(
            listOf(
                Pair(
                    {
                        // Each lambda receives a Modifier from MiningKpiCard and passes it on to
                        // MiningStat. A total of 0 is passed as null so MiningUnits.th gets the
                        // no-data case.
                        MiningStat(
                            value = MiningUnits.th(if (totalTh > 0) totalTh else null),
                            label = stringResource(R.string.shm_mining_pool_hashrate),
                            modifier = it,
                        )
                    },
                    {
                        MiningStat(
                            value = totalWorkers?.toString() ?: "—",
                            label = stringResource(R.string.shm_mining_workers),
                            color = Sha.fg,
                            alignEnd = true,
                            modifier = it,
                        )
                    },
                ),
                Pair(
                    {
                        // Network hashrate is derived from the collected difficulty by
                        // ShaChainInfo.networkTh, independently of the pool sums above.
                        MiningStat(
                            value = MiningUnits.th(
                                ShaChainInfo.networkTh(networkDifficulty),
                            ),
                            label = stringResource(R.string.shm_mining_network_hashrate),
                            color = Sha.ppDim,
                            modifier = it,
                        )
                    },
                    {
                        // A null block list shows "—", while an empty list shows "0".
                        MiningStat(
                            value = uiState.blocks?.size?.toString() ?: "—",
                            label = stringResource(R.string.shm_mining_blocks_found),
                            color = Sha.fg,
                            alignEnd = true,
                            modifier = it,
                        )
                    },
                ),
            ),
        )

        // Mining by stratum — TH/s per pool as labeled bars. The first three keep their
        // order, the rest are ranked by hashrate.
        val ordered = poolList.take(3) + poolList.drop(3).sortedByDescending { it.th ?: 0.0 }
        // Each pool in ordered becomes one tappable row: a label line, then a share bar.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().shaCard()) {
            MiningTitle(stringResource(R.string.shm_mining_by_stratum))
            ordered.forEach { p ->
                val pool = MiningModel.Segment.of(p.key)
                // The same key picks the colour for the label, the glyph and the bar fill.
                val pc = PyPool.color(p.key)
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) { role = Role.Button }
                        .clickableNoRipple {
                            // Keys with no matching Segment still render, but taps on them do
                            // nothing and they get no glyph.
                            if (pool != null) {
                                Haptics.tap()
                                MiningModel.select(ctx.applicationContext, pool)
                            }
                        },
                ) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        if (pool != null) { SegmentGlyph(pool, pc, 12.dp); Spacer(Modifier.width(5.dp)) }
                        ShaLine(
                            p.label,
                            Sha.mono(9f, FontWeight.ExtraBold),
                            pc,
                            letterSpacing = 0.5.sp,
                            fraction = 0.6f,
                        )
                        // Legacy pools get a small bordered tag.
                        if (p.legacy) {
                            Spacer(Modifier.width(5.dp))
                            Text(
                                stringResource(R.string.shm_mining_legacy),
                                color = Sha.faint,
                                style = Sha.mono(6f, FontWeight.ExtraBold),
                                letterSpacing = 1.sp,
                                modifier = Modifier
                                    .border(1.dp, Sha.line2, Sha.shape)
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                            )
                        }
                        // The weighted spacer pushes the value to the row's end edge.
                        Spacer(Modifier.weight(1f))
                        // Wavicles reads OFFLINE in danger ink instead of a value while offline.
                        val rowOffline = p.key == "wavicles" && uiState.wavOffline
                        ShaFit(
                            if (rowOffline) stringResource(R.string.shm_stats_pool_offline)
                            else MiningUnits.th(p.th),
                            Sha.mono(10f, FontWeight.ExtraBold),
                            if (rowOffline) Sha.danger else Sha.fg,
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    // Bar width is this pool's share of the total hashrate.
                    val frac = if (totalTh > 0) ((p.th ?: 0.0) / totalTh).toFloat().coerceIn(0f, 1f) else 0f
                    // Width fraction example: 30 TH/s of a 200 total gives 0.15. A null th counts
                    // as 0, coerceIn keeps the fraction within the track, and a total of 0 leaves
                    // every bar empty.
                    Box(Modifier.fillMaxWidth().height(5.dp).background(Sha.line)) {
                        Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(pc))
                    }
                }
            }
            MiningNote(stringResource(R.string.shm_mining_by_stratum_note))
        }

        // Mined blocks, newest first, up to 20.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            MiningTitle(stringResource(R.string.shm_mining_mined_blocks))
            if (sortedBlocks.isEmpty()) {
                // An empty list shows "—" while the first load is pending, then the no-blocks
                // text.
                Text(
                    if (firstLoad) "—" else stringResource(R.string.shm_mining_no_blocks),
                    color = Sha.faint,
                    style = Sha.mono(10f),
                )
            } else {
                // Shows at most the 20 newest blocks, even though the KPI count above covers the
                // whole list.
                sortedBlocks.take(20).forEach { b -> FeedBlockRow(b) }
            }
        }

        // Only sets the flag; the sheet itself is composed after the Column.
        MiningQuietRow(
            "∿",
            stringResource(R.string.shm_stats_hashrate_history),
            onClick = { showChart = true },
        )
        val blakeApp = stringResource(R.string.shm_blake_get_app)
        // Opens the companion app through openBlakeApp with the current context.
        MiningQuietRow(
            "ᛒ",
            blakeApp,
            stringResource(R.string.shm_blake_get_app_hint),
            onClick = { openBlakeApp(ctx) },
        )
    }

    // Composed as a sibling of the Column, and only while showChart is true. Dismissing the sheet
    // clears the flag, which removes it.
    if (showChart) ChartSheet(model, onDismiss = { showChart = false })
}

/**
 * Collects the shared model state separately, so the sheet recomposes on chart changes. Pool and
 * range taps write through setChartPool and setChartRange, and the chart redraws from chartPoints.
 */
@Composable
private fun ChartSheet(model: StatsViewModel, onDismiss: () -> Unit) {
    val s by model.state.collectAsState()
    ShaBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MiningTitle(stringResource(R.string.shm_stats_hashrate_history))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // One equal-weight tile per ChartPool entry. The selected tile gets a 14% tint of
                // its colour and an 80% border.
                ChartPool.entries.forEach { p ->
                    val sel = s.chartPool == p
                    val color = chartColor(p)
                    Box(
                        Modifier
                            .weight(1f)
                            .background(if (sel) color.copy(alpha = 0.14f) else Sha.bg, Sha.shape)
                            .border(1.dp, if (sel) color.copy(alpha = 0.8f) else Sha.line, Sha.shape)
                            .clickableNoRipple { Haptics.tap(); model.setChartPool(p) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        ShaFit(p.display, Sha.mono(8f, FontWeight.ExtraBold), if (sel) color else Sha.ppDim)
                    }
                }
            }
            // Only the hour, day and week ranges are offered here.
            RangePicker(
                s.chartRange,
                listOf(HistoryRange.H1, HistoryRange.D1, HistoryRange.D7),
                onSelected = model::setChartRange,
            )
            Box(Modifier.fillMaxWidth().shaCard(12.dp), contentAlignment = Alignment.TopStart) {
                // The line takes the selected pool's colour from the same mapping the tiles use.
                HashrateChart(s.chartPoints, chartColor(s.chartPool))
            }
            // Shown below the chart while chartLoading is true.
            if (s.chartLoading) {
                Text(
                    stringResource(R.string.shm_mining_loading),
                    color = Sha.faint,
                    style = Sha.mono(9f),
                )
            }
        }
    }
}

/**
 * Because this is an exhaustive when over the enum, adding a ChartPool entry will not compile
 * until a colour branch is added.
 */
@Composable
private fun chartColor(p: ChartPool): Color = when (p) {
    ChartPool.WAVICLES -> PyPool.wavicles
    ChartPool.DATUM -> PyPool.datum
    ChartPool.SV2 -> PyPool.sv2
    ChartPool.CHIRP -> PyPool.chirp
    ChartPool.CAROUSEL -> PyPool.carousel
}
