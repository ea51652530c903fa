package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WorkerInfo
import com.dalvitor.pyblock.ui.sha.Sha

// A labelled hashrate figure.
@Composable
private fun Kpi(label: String, value: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = Sha.faint, style = Sha.mono(7.5f))
        Text(MiningFmt.rate(MiningFmt.th(value)), color = Sha.fg, style = Sha.mono(8f))
    }
}

// One worker: name, state badge, current hashrate, averages and share details.
@Composable
private fun WorkerRow(w: WorkerInfo) {
    // Only the part after the first dot is shown, so "addr.rig1" gives "rig1" and "a.b.c" gives
    // "b.c"; a name with no dot, or ending in a dot, falls back to the default label.
    val name = w.workername.substringAfter('.', "").ifEmpty { stringResource(R.string.shmt_wlist_default_worker) }
    val st = MiningFmt.state(w)
    val stColor = st.color()
    val h1m = MiningFmt.th(w.hashrate1m)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).background(stColor, CircleShape))
                Spacer(Modifier.width(8.dp))
                // A non-filling weight lets a long name shrink and ellipsize without pushing the
                // badge and hashrate off the row, while a short name keeps its natural width.
                Text(name, modifier = Modifier.weight(1f, false), color = Sha.fg,
                    style = Sha.mono(10f, FontWeight.ExtraBold),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                Text(text = stringResource(st.label),
                    modifier = Modifier.background(stColor, Sha.shape).padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Sha.bg, letterSpacing = 0.5.sp, style = Sha.mono(7f, FontWeight.ExtraBold))
                // Takes up whatever width is left, pushing the hashrate column to the right edge.
                Spacer(Modifier.weight(1f))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    // The 1m rate is green only when above zero.
                    Text(MiningFmt.rate(h1m), color = if (h1m > 0) Sha.ok else Sha.faint, style = Sha.mono(10f, FontWeight.ExtraBold))
                    Text(stringResource(R.string.shmt_mtool_share_ago, MiningFmt.ago(w.lastshare)),
                        color = if (st == MiningFmt.State.ONLINE) Sha.faint else stColor, style = Sha.mono(7f))
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                Kpi("5m", w.hashrate5m, Modifier.weight(1f))
                Kpi("1h", w.hashrate1hr, Modifier.weight(1f))
                Kpi("1d", w.hashrate1d, Modifier.weight(1f))
                Kpi("7d", w.hashrate7d, Modifier.weight(1f))
            }
            // Hidden when bestshare is null, zero or negative.
            w.bestshare?.takeIf { it > 0 }?.let {
                Text(stringResource(R.string.shmt_mtool_best_share, MiningFmt.diff(it)), color = Sha.faint, style = Sha.mono(7f))
            }
            // No shares and no daily hashrate: the miner is likely using the wrong algorithm.
            if (w.shares == 0.0 && MiningFmt.th(w.hashrate1d) == 0.0) {
                Text(stringResource(R.string.shmt_mtool_wrong_algo), color = Sha.danger, style = Sha.mono(7f))
            }
        }
        // The divider sits outside the padded column, so it spans the row without vertical
        // padding.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}
