package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import java.util.Locale

// "Block now" card: the block value, the window fill bar and the miners in the current window.
@Composable
private fun BlockNowCard(stats: WaviclesStats?) {
    val w = stats?.window
    Card {
        CardTitle(stringResource(R.string.wav_block_now_title))

        val sampleValue = w?.sampleValue
        val sampleFee = w?.sampleFeeSats
        // The window receives the block value minus the pool fee.
        KvRow(stringResource(R.string.wav_block_value),
            sampleValue?.let { btc(it) } ?: "—", PyTheme.fg)
        // Clamped at zero so a fee larger than the value never shows a negative amount.
        KvRow(stringResource(R.string.wav_to_window),
            if (sampleValue != null && sampleFee != null)
                btc(maxOf(0L, sampleValue - sampleFee)) else "—", PyTheme.uvBright)
        // The sampleValue > 0 check avoids dividing by zero. A 2,000,000 sat fee on 312,500,000
        // shows as "0.64%". Locale.US keeps the decimal point regardless of device locale.
        val feePct = if (sampleValue != null && sampleFee != null && sampleValue > 0)
            stringResource(R.string.wav_pool_fee_pct,
                String.format(Locale.US, "%.2f%%", 100.0 * sampleFee / sampleValue))
        else stringResource(R.string.wav_pool_fee)
        KvRow(feePct,
            sampleFee?.let { stringResource(R.string.wav_sats, fmtSats(it)) } ?: "—", PyTheme.faint)

        Spacer(Modifier.height(10.dp))
        val fillPct = w?.fillPercent
        // The percent maps to a 0..1 width. For example, 37.5 becomes 0.375. Null counts as 0, and
        // values above 100 draw a full bar.
        val frac = ((fillPct ?: 0.0) / 100.0).coerceIn(0.0, 1.0).toFloat()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(PyTheme.line, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            if (frac > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(frac.coerceAtLeast(0.004f))
                        .fillMaxHeight()
                        .background(PyTheme.uv, RoundedCornerShape(4.dp))
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        val multiple = stats?.pool?.windowMultiple
        Text(
            when {
                // A missing fill wins over any multiple.
                fillPct == null -> stringResource(R.string.wav_no_data)
                multiple != null -> stringResource(
                    R.string.wav_window_fill_mult, fillLabel(fillPct), multiple)
                else -> stringResource(R.string.wav_window_fill, fillLabel(fillPct))
            },
            color = PyTheme.faint,
            style = PyType.mono(10f)
        )

        Spacer(Modifier.height(10.dp))
        // Only payout identities are listed; the other miners are counted as hidden.
        val miners = w?.miners ?: emptyList()
        val shown = miners.filter { isPayoutIdentity(it.identity) }
            .sortedByDescending { it.windowSats }
        // Counts miners whose identity is not a payout identity.
        val hiddenCount = miners.size - shown.size
        when {
            // Checked before the empty case so missing stats read as "no data" rather than an
            // empty window. This also makes stats non-null in the else branch.
            stats == null ->
                Text(stringResource(R.string.wav_no_data), color = PyTheme.faint,
                    style = PyType.mono(10f))
            shown.isEmpty() ->
                Text(stringResource(R.string.wav_window_empty), color = PyTheme.faint,
                    style = PyType.mono(10f))
            else -> {
                for (m in shown) MinerRow(m)
                if (hiddenCount > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.wav_miners_hidden, hiddenCount),
                        color = PyTheme.faint, style = PyType.mono(9f))
                }
                stats.pool?.minPayout?.let { minPayout ->
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.wav_min_payout_note, fmtSats(minPayout)),
                        color = PyTheme.faint, style = PyType.mono(9f))
                }
            }
        }
    }
}
