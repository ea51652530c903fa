package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.CarouselRing
import com.dalvitor.pyblock.data.model.CarouselStats
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.model.ChirpStats
import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.data.model.SV2Stats
import com.dalvitor.pyblock.data.model.SV2Worker
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * The value is read with ?., so when no stats object has arrived yet, a null hashrate is passed
 * through to MiningUnits.th.
 */
@Composable
private fun sv2HashrateStat(l: Color, health: MutableState<SV2Stats?>, modifier: Modifier) =
    MiningStat(MiningUnits.th(health.value?.hashrate), stringResource(R.string.shm_sv2_stat_hashrate), l, modifier = modifier)

@Composable
private fun sv2Content(
    l: Color,
    onOpenTrackers: () -> Unit,
    workers: List<SV2Worker>,
    tracked: State<List<TrackedAddress>>,
    notConnected: MutableState<Boolean>,
) {
    // Order matters here. With no tracked addresses the prompt is shown even when workers exist,
    // so the empty-workers note only appears once something is tracked.
    when {
        tracked.value.isEmpty() -> MiningTrackPrompt(l, onOpenTrackers)
        // An empty worker list on its own is not treated as a failure. The disconnected text shows
        // only when notConnected is set; otherwise a dash is shown as a neutral placeholder.
        workers.isEmpty() -> MiningNote(
            text = if (notConnected.value) stringResource(R.string.shm_mining_sv2_not_connected) else "—")
        else -> workers.forEach { w ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the masked form of the worker's address is rendered.
                Text(MiningUnits.mask(w.address), color = Sha.ppDim, style = Sha.mono(9f, FontWeight.ExtraBold))
                // Both stats take weight 1f, so they split the remaining width equally on either
                // side of the 8.dp spacer.
                Row(horizontalArrangement = Arrangement.Start) {
                    MiningStat(MiningUnits.th(w.hashrate), stringResource(R.string.shm_mining_hashrate),
                        l, modifier = Modifier.weight(1f), valueSize = 18f)
                    Spacer(Modifier.width(8.dp))
                    MiningStat(w.workers.toString(), stringResource(R.string.shm_mining_workers),
                        Sha.fg, true, 18f, Modifier.weight(1f))
                }
                // The share and best-difficulty rows are left out entirely when the worker has no
                // value, rather than being shown as zero.
                w.sharePct?.let { MiningRow(stringResource(R.string.shm_mining_share_pool), "${pct2(it)}") }
                w.bestDiff?.let { MiningRow(stringResource(R.string.shm_mining_best_diff), MiningUnits.sci(it)) }
            }
        }
    }
}

// Readers and writers of the sections' state holders.
private fun pollCount(trigger: State<Int>) = trigger.value

/**
 * Assigning a MutableState's value schedules recomposition of every composable that read it during
 * composition. Each setter below therefore refreshes the sections that display that holder.
 */
private fun setWaviclesStats(holder: MutableState<WaviclesStats?>, value: WaviclesStats?) { holder.value = value }

private fun waviclesTracked(holder: androidx.compose.runtime.State<List<TrackedAddress>>) = holder.value

private fun setChirpStats(holder: MutableState<ChirpStats?>, value: ChirpStats?) { holder.value = value }

private fun setChirpMiners(holder: MutableState<List<ChirpMiner>>, value: List<ChirpMiner>) { holder.value = value }

private fun chirpTracked(holder: androidx.compose.runtime.State<List<TrackedAddress>>) = holder.value

private fun chirpFoundBlocks(holder: androidx.compose.runtime.State<List<FoundBlock>>) = holder.value

private fun chirpActive(holder: androidx.compose.runtime.State<Boolean>) = holder.value

private fun setCarouselStats(holder: MutableState<CarouselStats?>, value: CarouselStats?) { holder.value = value }

private fun setCarouselRing(holder: MutableState<CarouselRing?>, value: CarouselRing?) { holder.value = value }

private fun carouselFoundBlocks(holder: androidx.compose.runtime.State<List<FoundBlock>>) = holder.value

private fun carouselActive(holder: androidx.compose.runtime.State<Boolean>) = holder.value

private fun setSv2Stats(holder: MutableState<SV2Stats?>, value: SV2Stats?) { holder.value = value }

private fun setSv2Workers(holder: MutableState<List<SV2Worker>>, value: List<SV2Worker>) { holder.value = value }

private fun sv2Tracked(holder: androidx.compose.runtime.State<List<TrackedAddress>>) = holder.value

private fun sv2FoundBlocks(holder: androidx.compose.runtime.State<List<FoundBlock>>) = holder.value

private fun sv2Active(holder: androidx.compose.runtime.State<Boolean>) = holder.value

private fun setSv2NotConnected(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

private fun sv2Workers(holder: MutableState<List<SV2Worker>>) = holder.value

private fun sv2Stats(holder: MutableState<SV2Stats?>) = holder.value

private fun sv2NotConnected(holder: MutableState<Boolean>) = holder.value

// Entry points that re-invoke each composable on recomposition.
@Composable
private fun rerunChirpSection(onOpenTrackers: () -> Unit) { ChirpSection(onOpenTrackers) }

@Composable
private fun rerunFoundBlocksCard(
    coin: String,
    blocks: List<FoundBlock>,
    expanded: Boolean,
) { FoundBlocksCard(coin, blocks, expanded) }

@Composable
private fun rerunSv2Section(onOpenTrackers: () -> Unit) { SV2Section(onOpenTrackers) }

@Composable
private fun rerunSectionPoll(intervalMs: Long, action: suspend () -> Unit) { SectionPoll(intervalMs, action) }

@Composable
private fun rerunSectionStatus(exceptionIf: Boolean, addressIf: Boolean, color: Color) { SectionStatus(exceptionIf, addressIf, color) }

@Composable
private fun rerunSectionSubtitle(text: String) { SectionSubtitle(text) }

@Composable
private fun rerunStatusCard(badge: Pair<String, Color>, content: @Composable () -> Unit) { StatusCard(badge, content) }

@Composable
private fun rerunWaviclesSection(onOpenTrackers: () -> Unit) { WaviclesSection(onOpenTrackers) }
