package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
fun MeshChatLinkRow(contact: MeshContacts.Contact) {
    // Keyed on the fingerprint, so both states reset when the row is reused for another contact. A
    // later change to the stored link for the same contact does not reset them.
    val editing = remember(contact.fingerprint) {
        mutableStateOf(contact.chatLink != null)
    }
    // The draft starts from the stored link, so reopening a linked contact shows its current value
    // for editing.
    val draft = remember(contact.fingerprint) {
        mutableStateOf(contact.chatLink ?: "")
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val title = stringResource(R.string.m1u_link_title)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickableNoRipple(title, editing.value) {
                    Haptics.tap()
                    // Unticking clears the stored link and the draft together. Ticking only opens
                    // the editor, and nothing is stored until Save is pressed.
                    if (editing.value) {
                        MeshContacts.setChatLink(contact.fingerprint, null)
                        draft.value = ""
                        editing.value = false
                    } else editing.value = true
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(18.dp)
                    .border(1.dp, Sha.pp, Sha.shape)
                    .then(if (editing.value) Modifier.background(Sha.pp, Sha.shape) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                if (editing.value) LineText("✓", Sha.mono(11f, FontWeight.ExtraBold), Sha.bg)
            }
            Spacer(Modifier.width(10.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                LineText(title, Sha.mono(10f, FontWeight.ExtraBold), Sha.fg)
                Text(
                    stringResource(R.string.m1u_link_sub),
                    style = Sha.mono(9f),
                    color = Sha.faint,
                )
            }
        }
        if (editing.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it.take(80) },
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, Sha.line, Sha.shape)
                        .padding(10.dp),
                    textStyle = Sha.mono(11f).copy(color = Sha.fg),
                    singleLine = true,
                    cursorBrush = SolidColor(Sha.pp),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The hint is drawn before inner(), so the field paints over it and it
                            // only shows while the draft is empty.
                            if (draft.value.isEmpty()) {
                                Text(
                                    stringResource(R.string.m1u_link_hint),
                                    style = Sha.mono(11f),
                                    color = Sha.faint,
                                )
                            }
                            inner()
                        }
                    },
                )
                Spacer(Modifier.width(8.dp))
                val save = stringResource(R.string.mesh_nick_save)
                LineText(
                    save,
                    Sha.mono(9f, FontWeight.ExtraBold),
                    Sha.bg,
                    Modifier
                        .heightIn(min = 44.dp)
                        .background(Sha.pp, Sha.shape)
                        .clickableNoRipple(save) {
                            Haptics.tap()
                            // Stores the draft exactly as typed.
                            MeshContacts.setChatLink(contact.fingerprint, draft.value)
                        }
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                )
            }
        }
        // Shows the stored link, not the draft, so unsaved edits never appear here.
        contact.chatLink?.let {
            Text(
                stringResource(R.string.m1u_linked, it),
                style = Sha.mono(9f, FontWeight.ExtraBold),
                color = Sha.ok,
            )
        }
    }
}
