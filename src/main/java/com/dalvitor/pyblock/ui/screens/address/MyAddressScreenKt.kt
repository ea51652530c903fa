package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

// Labelled value row; when copyable, a tap hands the value to onCopy, and the value
// last copied is shown as a "copied" note instead.
@Composable
private fun Kv(
    label: String, value: String, copyable: Boolean, copied: String?,
    onCopy: (String) -> Unit,
) {
    // The whole row is the tap target, but a tap is a no-op unless copyable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple { if (copyable) onCopy(value) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 92dp width lines up every value column, with labels held to one line.
        Text(
            label, modifier = Modifier.width(92.dp),
            color = Sha.faint, letterSpacing = 1.sp, maxLines = 1,
            style = Sha.mono(8f, FontWeight.ExtraBold),
        )
        Spacer(Modifier.width(8.dp))
        // The match is by string equality, so every row holding the same value shows the copied
        // note, and a null copied never matches.
        val shown = if (copied == value) stringResource(R.string.shmt_mtool_copied) else value
        // Weight takes the remaining width, and long values are cut with an ellipsis after two
        // lines.
        Text(
            shown, modifier = Modifier.weight(1f),
            color = if (copyable) Sha.fg else Sha.faint,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = Sha.mono(9f, FontWeight.ExtraBold),
        )
    }
}
