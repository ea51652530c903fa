package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WvMiner
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.util.hashrateLabel
import java.util.Locale

// One row of the miners list: status dot, identity with hashrate and last share, payout with share.
@Composable
private fun MinerRow(miner: WvMiner) {
    // Zero or negative hashrate becomes null, so its label is left out.
    val ghs = miner.hashrateGhs?.takeIf { it > 0.0 }
    // Live when the last share is less than 600 seconds old.
    val live = (miner.lastShareS ?: Long.MAX_VALUE) < 600
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null last share maps to Long.MAX_VALUE, so the dot stays faint.
        Box(Modifier.size(6.dp).background(if (live) PyTheme.live else PyTheme.faint, CircleShape))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(miner.identity ?: "—", style = PyType.num(11f, FontWeight.Normal), color = PyTheme.fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val lastSeen = miner.lastShareS?.let { stringResource(R.string.wav_last_share, ago(it)) }
            // The hashrate is divided by 1000 before labelling, e.g. 2500.0 gives 2.5.
            val parts = listOfNotNull(ghs?.let { hashrateLabel(it / 1000.0) }, lastSeen)
            Text(parts.joinToString(" · "), style = PyType.mono(9f), color = PyTheme.faint, maxLines = 1)
        }
        Spacer(Modifier.width(8.dp))
        // A null payable flag counts as payable, but a null, zero or negative payout never does,
        // so such rows get the faint colour.
        val payable = miner.payable != false && (miner.payoutSats ?: 0L) > 0
        Column(horizontalAlignment = Alignment.End) {
            // A negative payout is shown as zero; a null payout shows a dash.
            Text(miner.payoutSats?.let { btc(it.coerceAtLeast(0)) } ?: "—", style = PyType.num(12f),
                color = if (payable) PyTheme.uvBright else PyTheme.faint)
            val sub = when {
                // The below-minimum note replaces the share only on unpayable rows; otherwise the
                // share prints with two decimals, e.g. 12.345 gives "12.35%".
                !payable && miner.unpaidReason == "BelowMinimum" ->
                    stringResource(R.string.wav_below_min)
                else -> miner.sharePercent?.let { String.format(Locale.US, "%.2f%%", it) } ?: "—"
            }
            Text(sub, style = PyType.mono(9f), color = PyTheme.faint)
        }
    }
}
