package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

// Nickname editor: a field capped at 32 characters and a save control that is
// active only when the trimmed draft is non-blank and differs from the saved name.
@Composable
private fun MeshNicknameRow() {
    // If reading the stored nickname throws, the field starts empty instead of failing the row.
    var draft by remember { mutableStateOf(runCatching { Mesh.nickname() }.getOrDefault("")) }
    // This starts equal to the draft, so saving stays off until the user edits.
    var saved by remember { mutableStateOf(draft) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        LineText(stringResource(R.string.mesh_nick_title), Sha.mono(9f, FontWeight.ExtraBold), Sha.fg)
        Text(stringResource(R.string.mesh_nick_sub), color = Sha.faint, style = Sha.mono(8f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input over 32 characters, pasted text included, is cut to its first 32 rather than
            // rejected.
            BasicTextField(
                value = draft,
                onValueChange = { draft = it.take(32) },
                modifier = Modifier.weight(1f).border(1.dp, Sha.line, Sha.shape).padding(8.dp),
                textStyle = Sha.mono(11f, FontWeight.ExtraBold).copy(color = Sha.fg),
                singleLine = true,
                cursorBrush = SolidColor(Sha.pp),
            )
            Spacer(Modifier.width(8.dp))
            // The draft is trimmed before comparing, so saved "ada" and draft "ada " count as
            // equal and saving stays off. A whitespace-only draft also keeps it off.
            val canSave = draft.isNotBlank() && draft.trim() != saved
            LineText(
                stringResource(R.string.mesh_nick_save),
                Sha.mono(9f, FontWeight.ExtraBold),
                if (canSave) Sha.bg else Sha.faint,
                modifier =
                    (if (canSave) Modifier.background(Sha.pp, Sha.shape)
                    else Modifier.border(1.dp, Sha.line, Sha.shape))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .clickableNoRipple {
                            // The click handler is attached in both states, so the save only
                            // happens when this check passes; a tap on the inactive control does
                            // nothing.
                            if (canSave) {
                                Mesh.setNickname(draft)
                                // The field is reset to the trimmed name, which makes canSave
                                // false until the next edit.
                                saved = draft.trim()
                                draft = saved
                                Haptics.tap()
                            }
                        },
            )
        }
    }
}
