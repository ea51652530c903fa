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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
private fun waviclesSectionContent(
    accent: Color,
    onAddAddress: () -> Unit,
    trackedAddresses: State<List<TrackedAddress>>,
    waviclesStats: MutableState<WaviclesStats?>,
    waviclesNoData: MutableState<Boolean>,
) {
    val addrs = trackedAddresses.value
    if (addrs.isEmpty()) {
        MiningTrackPrompt(accent = accent, onClick = onAddAddress)
        return
    }
    val w = waviclesStats.value?.window
    // Shows "—" while there is no window and no-data has not been flagged.
    if (w == null) {
        Text(
            if (waviclesNoData.value) stringResource(R.string.shm_stats_no_data) else "—",
            color = Sha.faint, style = Sha.mono(10f),
        )
        return
    }
    val miners = waviclesStats.value?.window?.miners ?: emptyList()
    // Match each tracked address to the window entry whose identity is the masked address.
    val rows = addrs.mapNotNull { a ->
        val m = miners.filter { it.identity == MiningUnits.mask(a.address) }
        // Only a single exact match counts. Masking can make different addresses look the same, so
        // zero or several matches drop the address.
        if (m.size == 1) a.address to m[0] else null
    }
    // There are tracked addresses, but none matches exactly one window entry.
    if (rows.isEmpty()) {
        MiningNote(stringResource(R.string.shm_mining_wav_not_in_window))
        return
    }
    rows.forEach { (address, m) ->
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(MiningUnits.mask(address), color = Sha.ppDim,
                style = Sha.mono(9f, FontWeight.ExtraBold))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                MiningStat(m.sharePercent?.let { pct2(it) } ?: "—",
                    stringResource(R.string.shm_mining_share_window), accent, size = 18f,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                // A negative payout is shown as zero.
                MiningStat(m.payoutSats?.let { MiningUnits.btc(maxOf(0L, it)) } ?: "—",
                    stringResource(R.string.shm_mining_if_block_now), Sha.fg,
                    large = true, size = 14f, modifier = Modifier.weight(1f))
            }
            // lastShareS is an age in seconds: the shown time is now minus l. It shows green under
            // 600 s (10 minutes) and a warning colour after that.
            m.lastShareS?.let { l ->
                MiningRow(stringResource(R.string.shm_mining_last_share),
                    MiningUnits.date(System.currentTimeMillis() / 1000.0 - l),
                    if (l < 600L) Sha.ok else Sha.warn)
            }
            // A null payable value alone never shows the warning.
            if (m.payable == false || m.unpaidReason == "BelowMinimum") {
                MiningNote(stringResource(R.string.shm_wavicles_below_min), Sha.warn)
            }
        }
    }
}
