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
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
private fun ChirpSection(trackedState: State<List<TrackedAddress>>, onTrackMiner: () -> Unit) {
    val tracked by trackedState
    var miners by remember { mutableStateOf<List<ChirpMiner>>(emptyList()) }
    var hasFetched by remember { mutableStateOf(false) }
    // The key is Unit, so this runs once on first composition with the tracked and miners values
    // of that moment. Later changes never rerun it.
    LaunchedEffect(Unit) {
        if (tracked.isNotEmpty() && miners.isEmpty()) {
            // After the 3-second wait, the empty state shows the no-shares note instead of a dash.
            delay(3000)
            hasFetched = true
        } else {
            hasFetched = false
        }
    }

    // Pool-level stats for the chirp pool.
    var stats by remember { mutableStateOf<ChirpStats?>(null) }

    // Both words are resolved once here for all miner rows.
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
        // This is summed over all shown miners, so each slice is relative to their combined
        // weight.
        val total = miners.sumOf { it.weight }

        when {
            // This comes first, so the track prompt wins even when miners is non-empty.
            tracked.isEmpty() -> MiningTrackPrompt(PyPool.chirp, onTrackMiner)
            miners.isEmpty() -> {
                MiningNote(if (hasFetched) stringResource(R.string.shm_chirp_no_shares_yet) else "—")
            }
            else -> {
                miners.forEach { m ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The address header is only needed to tell several miners apart.
                        if (miners.size > 1) {
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                Text(
                                    text = MiningUnits.mask(m.address),
                                    style = Sha.mono(9f, FontWeight.ExtraBold),
                                    color = Sha.ppDim,
                                    modifier = Modifier.weight(1f)
                                )
                                Text(
                                    text = if (m.eligible) shareWord else sharesWord,
                                    style = Sha.mono(8f, FontWeight.ExtraBold),
                                    color = if (m.eligible) Sha.ok else Sha.warn
                                )
                            }
                        }
                        val bps = Stratum.Pool.CHIRP.feeBps
                        // The total > 0 check keeps an all-zero weight sum from being divided by.
                        val slice = if (m.eligible && total > 0) pct2(m.weight / total * 100) else "—"
                        // Theoretical block column: block reward less the pool fee, times the slice.
                        // Hidden while the pool fee is unknown.
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            MiningStat(
                                slice,
                                stringResource(R.string.shm_chirp_your_slice),
                                PyPool.chirp,
                                valueSize = 18f,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            MiningStat(
                                text = if (m.eligible && total > 0 && bps != null) {
                                    // The fee is in basis points, so bps / 10_000.0 is a fraction.
                                    // With bps = 150 and a quarter of the weight, 0.985 ×
                                    // 312,500,000 × 0.25 = 76,953,125, and toLong truncates any
                                    // remainder.
                                    MiningUnits.btc(((1 - bps / 10_000.0) * 3.125e8 * m.weight / total).toLong())
                                } else {
                                    "—"
                                },
                                label = stringResource(R.string.shm_mining_if_block_now),
                                valueColor = Sha.fg,
                                secondary = true,
                                valueSize = 14f,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // The local copy lets stats smart-cast to non-null, which a delegated var
                        // cannot.
                        val st = stats
                        MiningRow(
                            stringResource(R.string.shm_mining_tenure),
                            if (st != null) {
                                // Locale.US keeps a dot as the decimal separator whatever the
                                // device locale.
                                stringResource(
                                    R.string.shm_mining_days_of,
                                    String.format(Locale.US, "%.1f", m.days),
                                    String.format(Locale.US, "%.0f", st.minDays)
                                )
                            } else {
                                String.format(Locale.US, "%.1f", m.days)
                            },
                            if (st != null && m.days >= st.minDays) Sha.ok else Sha.warn
                        )
                        // Power is scaled down by 1,000,000 before th, so 250,000,000 becomes
                        // 250.0.
                        MiningRow(
                            stringResource(R.string.shm_mining_power),
                            "${MiningUnits.th(m.power / 1_000_000.0)}${
                                st?.let { " / " + MiningUnits.th(it.minPower / 1_000_000.0) } ?: ""
                            }",
                            if (st != null && m.power >= st.minPower) Sha.ok else Sha.warn
                        )
                    }
                }
                // This note is shown once, below all miners, and never in the empty states.
                MiningNote(stringResource(R.string.shm_mining_chirp_estimate_note))
            }
        }
    }
}
