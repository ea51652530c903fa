package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WorkerInfo
import com.dalvitor.pyblock.ui.screens.mining.MiningStat
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard

/**
 * Estado del / de los worker(s): suma de hashrate, último share y conteo online.
 */
@Composable
private fun MyStatus(workers: List<WorkerInfo>) {
    val pp = Sha.pp
    Column(
        modifier = Modifier.fillMaxWidth().shaCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ShaLine(
            stringResource(R.string.shmt_mtool_my_status),
            Sha.mono(11f, FontWeight.ExtraBold),
            Sha.ppDim,
            letterSpacing = 3.sp,
        )

        if (workers.isEmpty()) {
            Text(
                stringResource(R.string.shmt_mtool_status_none),
                color = Sha.faint,
                style = Sha.mono(9f),
            )
            // Leaves only the Column lambda, so no stats are drawn when there are no workers.
            return@Column
        }

        val online = workers.count { MiningFmt.state(it) == MiningFmt.State.ONLINE }
        val sum1m = workers.sumOf { MiningFmt.th(it.hashrate1m) }
        val sum1d = workers.sumOf { MiningFmt.th(it.hashrate1d) }
        // maxOf throws on an empty list; the early return above guarantees at least one worker
        // here.
        val lastShare = workers.maxOf { it.lastshare }

        Row(verticalAlignment = Alignment.Top) {
            // A combined rate of zero is drawn faint instead of in the accent colour.
            MiningStat(
                value = MiningFmt.rate(sum1m),
                label = stringResource(R.string.shmt_mtool_hashrate_now),
                accent = if (sum1m > 0) pp else Sha.faint,
                modifier = Modifier.weight(1f),
            )
            // Shows warn as soon as any worker is not ONLINE, for example 2/3.
            MiningStat(
                value = "$online/${workers.size}",
                label = stringResource(R.string.shmt_mtool_workers_online),
                accent = if (online == workers.size) Sha.ok else Sha.warn,
                modifier = Modifier.weight(1f),
                hasDivider = true,
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            MiningStat(
                value = MiningFmt.rate(sum1d),
                label = stringResource(R.string.shmt_mtool_avg_24h),
                accent = Sha.ppDim,
                modifier = Modifier.weight(1f),
            )
            // lastshare is compared with epoch seconds, so it must be in seconds. Within 600 s (10
            // minutes) shows ok, otherwise danger. A lastshare of 0 shows "—" and always gets
            // danger, because now minus 0 exceeds 600.
            MiningStat(
                value = if (lastShare > 0) MiningFmt.ago(lastShare) else "—",
                label = stringResource(R.string.shmt_mtool_last_share),
                accent = if (System.currentTimeMillis() / 1000 - lastShare < 600) Sha.ok else Sha.danger,
                modifier = Modifier.weight(1f),
                hasDivider = true,
            )
        }
    }
}

/** Tarjeta con la lista de workers y su total opcional. */
@Composable
private fun WorkersCard(bestShare: Int?, workers: List<WorkerInfo>) {
    Card {
        SectionTitle(stringResource(R.string.shmt_wlist_workers_header)) {
            // With no bestShare, the header shows no count at all rather than zero.
            if (bestShare != null) {
                Text(
                    stringResource(R.string.shmt_wlist_total_count, bestShare),
                    color = Sha.faint,
                    style = Sha.mono(8f),
                )
            }
        }
        if (workers.isEmpty()) {
            Text(
                stringResource(R.string.shmt_wlist_no_data),
                color = Sha.faint,
                style = Sha.mono(9f),
            )
        } else {
            // The rejects note appears only under actual worker rows.
            workers.forEach { WorkerRow(it) }
            Text(
                stringResource(R.string.shmt_mtool_rejects_unreported),
                color = Sha.faint,
                style = Sha.mono(7f),
            )
        }
    }
}
