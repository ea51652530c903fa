/*
 * Draws each option as a text chip in one row and marks as on the chip equal to selected. No
 * selection state is held here: the caller must pass the new selected value for the outline to
 * move. Tapping the chip that is already on does nothing; any other tap plays the select haptic
 * and then calls onSelected.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.sha.Sha

/** A row of range chips ([options]); the [selected] one is outlined in the accent. */
@Composable
fun RangePicker(
    selected: HistoryRange,
    options: List<HistoryRange>,
    onSelected: (HistoryRange) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The accent is read once and used for both the border and the text of the chip that is on.
    val pp = Sha.pp
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Any option equal to selected is drawn as on, duplicates included.
        options.forEach { r ->
            val on = r == selected
            // Chips that are off keep a transparent 1 dp border, so selecting one does not shift
            // the row. The semantics expose each chip as a tab with its selected state.
            Text(
                r.label.uppercase(),
                Modifier.semantics { role = Role.Tab; this.selected = on }
                    .border(1.dp, if (on) pp else Color.Transparent, Sha.shape)
                    .clickableNoRipple { if (!on) { Haptics.select(); onSelected(r) } }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = if (on) pp else Sha.faint,
                style = Sha.mono(8f, FontWeight.ExtraBold),
                letterSpacing = 1.sp,
            )
        }
    }
}
