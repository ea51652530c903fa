package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.model.WvBlock
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

@Composable
private fun BlocksCard(stats: WaviclesStats?) {
    val clipboard = LocalClipboardManager.current
    Card {
        CardTitle(stringResource(R.string.wav_blocks_title))
        // Newest blocks come first. Blocks without a timestamp count as 0.0, so they sink to the
        // bottom.
        val blocks = stats?.blocks?.sortedByDescending { it.ts ?: 0.0 } ?: emptyList()
        when {
            stats == null -> Text(stringResource(R.string.wav_no_data), color = PyTheme.faint, style = PyType.mono(10f))
            blocks.isEmpty() -> Text(stringResource(R.string.wav_no_blocks), color = PyTheme.faint, style = PyType.mono(10f))
        }
        // Only the ten newest rows are drawn. An empty or null list draws none, leaving just the
        // message above.
        blocks.take(10).forEach { b -> BlockRow(b) }
        stats?.wavicles?.lastSnapshot?.let { snap ->
            Spacer(Modifier.height(10.dp))
            // Tapping the snapshot id copies the full value to the clipboard
            Text(
                text = stringResource(R.string.wav_last_snapshot, snap.take(16) + "…"),
                style = PyType.num(10f, FontWeight.Normal),
                color = PyTheme.uvBright,
                modifier = Modifier.clickableNoRipple {
                    Haptics.tap(); clipboard.setText(AnnotatedString(snap))
                },
            )
            Text(
                stringResource(R.string.wav_snapshot_note, stats?.wavicles?.snapshotTag ?: "—"),
                color = PyTheme.faint, style = PyType.mono(9f),
            )
        }
    }
}

@Composable
private fun BlockRow(b: WvBlock) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets this column take the leftover width, so the amount column keeps its
        // natural size and long metadata gets an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text("#${b.height ?: "?"}", color = PyTheme.fg, style = PyType.num(14f))
            // The timestamp is in seconds, matching currentTimeMillis()/1000. Any fractional part
            // is dropped by toLong() before subtracting.
            val ago = b.ts?.let { ago((System.currentTimeMillis() / 1000 - it.toLong())) }
            val snap = b.snapshot?.let { "snapshot ${it.take(10)}…" }
            Text(
                listOfNotNull(b.finder, ago, snap).joinToString(" · "),
                color = PyTheme.faint, style = PyType.mono(9f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Coinbase value minus the pool's share, never below zero
            val net = if (b.coinbaseValue != null && b.poolSats != null)
                // For example, coinbase 312500000 and pool 3125000 gives 309375000 passed to
                // btc(). If the pool share exceeds the coinbase, the value is clamped to 0.
                btc(maxOf(0L, b.coinbaseValue - b.poolSats)) else "—"
            Text(net, color = PyTheme.uvBright, style = PyType.num(12f))
            Text(stringResource(R.string.wav_to_miners), color = PyTheme.faint, style = PyType.mono(9f))
        }
    }
}
