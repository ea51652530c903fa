/*
 * Shows a peer's payment code in a modal dialog with a header, an identicon and nickname, a QR of
 * the code with its raw text, a copy button and a contacts button. Whether the code is already a
 * contact is read from PaynymBook when the dialog is first composed and kept in remembered state.
 * Tapping the add button writes through PaynymBook.upsert and flips that state, so the button
 * switches to its in-contacts label and colours. The close glyph and the dialog's own dismiss
 * request both call onDismiss.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.PaynymBook
import com.dalvitor.pyblock.data.crypto.PaynymName
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

/**
 * Peer PayNym detail: identicon + cosmic nickname, the full code with its QR,
 * copy, and "add to contacts".
 */
@Composable
fun PeerPaynymDialog(peerName: String, code: String, onDismiss: () -> Unit) {
    // The context is used both for the initial contact lookup and for the later upsert.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The lookup runs only on first composition because remember has no key. A later change to
    // code keeps the earlier result until the dialog leaves composition.
    var inContacts by remember { mutableStateOf(PaynymBook.contactForCode(ctx, code) != null) }

    // Dialog calls onDismissRequest on a back press or an outside tap. Closing depends on the
    // caller removing this composable in response.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PyTheme.bg)
                .border(1.dp, PyTheme.primary, RectangleShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The peer name is uppercased before it is formatted into the header string.
                Text(
                    stringResource(R.string.peerpnym_header, peerName.uppercase()),
                    color = PyTheme.primary, style = PyType.mono(13f), letterSpacing = 2.sp,
                )
                // The weighted spacer takes all the leftover width, which pushes the close glyph
                // to the right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    "✕", color = PyTheme.primaryDim, style = PyType.mono(20f),
                    modifier = Modifier.clickableNoRipple { onDismiss() },
                )
            }

            Spacer(Modifier.height(12.dp))
            // Identicon, nickname and QR are all built from code, not from peerName. Two peers
            // with the same code therefore look identical here.
            Identicon(code, sizeDp = 52)
            Spacer(Modifier.height(8.dp))
            Text(
                PaynymName.cosmic(code),
                color = PyTheme.yellow, style = PyType.mono(15f), letterSpacing = 1.sp,
            )

            Spacer(Modifier.height(12.dp))
            // The white backing and 10 dp padding put the QR on a light margin whatever colour
            // PyTheme.bg is.
            Box(
                modifier = Modifier
                    .background(Color.White)
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart,
            ) { QrCode(code, size = 190.dp) }
            Spacer(Modifier.height(10.dp))
            // The full code is shown at 9 sp and centred so that a long code wraps under the QR.
            Text(
                code, color = PyTheme.cyan, style = PyType.mono(9f),
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(14.dp))
            // The click modifier comes before the vertical padding, so the padded area is tappable
            // too. The tap copies the plain code as an AnnotatedString.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, PyTheme.primary, RectangleShape)
                    .clickableNoRipple { clipboard.setText(AnnotatedString(code)) }
                    .padding(vertical = 10.dp),
            ) {
                CopyGlyph(PyTheme.primary, size = 12.dp)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.peerpnym_copy_code), color = PyTheme.primary, style = PyType.mono(12f))
            }
            Spacer(Modifier.height(8.dp))
            // Label, text colour and border colour all switch on inContacts, so the button always
            // reflects the remembered state.
            Text(
                stringResource(
                    if (inContacts) R.string.peerpnym_in_contacts else R.string.peerpnym_add_to_contacts,
                ),
                color = if (inContacts) PyTheme.primaryDim else PyTheme.cyan,
                style = PyType.mono(12f), textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (inContacts) PyTheme.primaryDim else PyTheme.cyan, RectangleShape)
                    .clickableNoRipple {
                        // The guard turns taps into no-ops once the code is known as a contact,
                        // including when it was already stored at open.
                        if (!inContacts) {
                            PaynymBook.upsert(ctx, peerName, code)
                            // Setting the state after the write triggers recomposition, which
                            // shows the in-contacts label.
                            inContacts = true
                        }
                    }
                    .padding(vertical = 10.dp),
            )
        }
    }
}
