package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Tappable row: label on the left, value with a copy glyph on the right,
 * and a "copied" hint under the value while [copied] is set.
 */
@Composable
private fun CopyRow(label: String, value: String, copied: Boolean, onClick: () -> Unit) {
    // The whole row width is the tap target, not just the value.
    Row(
        modifier = Modifier.fillMaxWidth().clickableNoRipple(onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(label, color = Sha.ppDim, letterSpacing = 1.sp, style = Sha.mono(9f))
        // Takes all leftover width, keeping the label at the start and pushing the value column to
        // the end edge.
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Held to one line, so a long value is clipped instead of wrapping under the
                // glyph.
                Text(value, color = Sha.pp, maxLines = 1, style = Sha.mono(11f))
                Spacer(Modifier.width(6.dp))
                CopyGlyph(Sha.pp, 11.dp)
            }
            // Sits inside the value column, so the hint is right-aligned under the value and the
            // row grows taller while it shows.
            if (copied) Text(stringResource(R.string.wiz_copied), color = Sha.ok, style = Sha.mono(8f))
        }
    }
}

// Long ids are shortened to their first 8 and last 6 characters.
private fun shortMid(s: String): String =
    if (s.length > 16) s.take(8) + "…" + s.takeLast(6) else s
