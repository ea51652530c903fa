package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.coroutineScope
import kotlin.math.max

// ===== WAVICLES ======================================================================

@Composable
fun WaviclesSection(openMiner: () -> Unit) {
    val ac = PyPool.Wavicles
    val stats = remember { mutableStateOf<WaviclesStats?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    val addresses = AddressStore.addresses.collectAsState()

    // coroutineScope returns only after every coroutine started inside it has finished, so loaded
    // flips to true only once the whole fetch is done.
    SectionPoll {
        coroutineScope { waviclesFetch(stats, offline) }
        loaded.value = true
    }

    val s = stats.value
    // poolGhs is divided by 1000 to get TH/s, e.g. 2500 GH/s gives 2.5. It stays null until stats
    // arrive, which MiningUnits.th and the ETA card receive as is.
    val poolTh = s?.hashrate?.poolGhs?.let { it / 1000.0 }

    // Empty when stats are null, so both block lists and latest degrade to their empty states.
    val mineable = s?.blocks.orEmpty()
    // Highest block with a known height, as (height, timestamp) for the ETA card.
    val latest = mineable.filter { it.height != null }.maxByOrNull { it.height ?: 0 }
        ?.let { (it.height ?: 0) to it.ts }

    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(22.dp)) {
        // Subtitle — fees from the configured endpoints, falling back to the pool stats; shown only when both are known.
        val datFee = Stratum.Pool.WAVICLES.datumGateway?.feeBps ?: s?.pool?.feeBps
        val strFee = Stratum.Pool.WAVICLES.endpoint?.feeBps ?: s?.pool?.stratumFeeBps
        SectionSubtitle(
            if (datFee != null && strFee != null) {
                stringResource(R.string.shm_wavicles_subtitle_fees, PoolDirectory.pct(datFee), PoolDirectory.pct(strFee))
            } else {
                stringResource(R.string.shm_wavicles_subtitle)
            }
        )

        SectionStatus(loaded.value, offline.value, ac)
        MiningKpiCard(listOf(
            { m ->
                MiningStat(MiningUnits.th(poolTh), stringResource(R.string.shm_wavicles_kpi_hashrate), ac, modifier = m)
            } to
                { m ->
                MiningStat("${s?.gateways ?: "—"}", stringResource(R.string.shm_wavicles_kpi_gateways), Sha.fg, mono = true, modifier = m)
            },
            { m ->
                MiningStat(s?.window?.identities?.toString() ?: "—", stringResource(R.string.shm_wavicles_kpi_in_window), Sha.fg, modifier = m)
            } to
                { m ->
                MiningStat(s?.blocks?.size?.toString() ?: "—", stringResource(R.string.shm_wavicles_kpi_blocks), Sha.fg, mono = true, modifier = m)
            },
        ))

        StatusCard {
            ListenerCount(
                addresses.value,
                stringResource(R.string.shm_mining_your_device),
                stringResource(R.string.shm_mining_go_setup),
                ac,
                onSetup = openMiner,
            )
            val current = stats.value
            val found = current?.blocks.orEmpty().filter { it.height != null }
            // Before the first poll completes, a dash is shown instead of the "none solved"
            // message, so an unloaded state is not read as zero blocks.
            if (found.isEmpty()) {
                Text(
                    if (loaded.value) stringResource(R.string.shm_mining_no_solved) else "—",
                    color = Sha.faint,
                    style = Sha.mono(10f),
                )
            } else {
                // Up to three blocks are shown in the order the stats list them. This list is not
                // re-sorted by height, unlike the blocks list below.
                found.take(3).forEach { b ->
                    FoundRow(b.height ?: 0, b.ts, detail = b.finder?.let(MiningUnits::mask) ?: "")
                }
            }
            Text(
                stringResource(R.string.shm_wavicles_footer_note, "${current?.window?.identities ?: "—"}", current?.listening?.let(MiningUnits::uptime) ?: "—"),
                color = Sha.faint,
                style = Sha.mono(10f),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        MiningEtaCard(poolTh, latest, ac)

        // Blocks this pool has mined — masked finders, newest first.
        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
            MiningTitle(stringResource(R.string.shm_mining_blocks_by, "WAVICLES"))
            // Blocks without a height sort as height 0, so they fall to the end of the
            // newest-first list.
            val rows = mineable.sortedByDescending { it.height ?: 0 }
            if (rows.isEmpty()) {
                Text(
                    if (loaded.value) stringResource(R.string.shm_mining_no_blocks) else "—",
                    color = Sha.faint,
                    style = Sha.mono(10f),
                )
            } else {
                // The reward is the coinbase value minus poolSats, clamped at zero. For example,
                // 312,500,000 minus 1,000,000 gives 311,500,000 sats. A missing poolSats counts as
                // 0, and a missing coinbaseValue leaves the reward null.
                rows.take(8).forEach { b ->
                    MiningBlockRow(
                        height = b.height,
                        finder = b.finder?.let(MiningUnits::mask) ?: "—",
                        reward = b.coinbaseValue?.let { MiningUnits.btc(max(0L, it - (b.poolSats ?: 0L))) },
                        ts = b.ts,
                    )
                }
            }
        }

        PoolWebLink("wavicles.php", ac)
    }
}
