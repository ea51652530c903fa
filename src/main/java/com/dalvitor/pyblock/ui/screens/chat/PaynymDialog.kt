/*
 * Builds a modal dialog for sharing this device's payment code: a header with a contacts link, an
 * optional warning, an identicon, a derived name, a QR image, the raw code text and a copy button.
 * The code and name are computed once and reused, so every element shows the same string. Tapping
 * the contacts link sets a local flag, and the contacts dialog is composed after the main dialog
 * for as long as that flag is true. When the code is empty, a warning block appears above the
 * rest, and the remaining elements still render with that same value.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.PaynymName
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

/**
 * "Your PayNym" — shows this device's payment code ([PaymentCode.myCode]) as
 * an identicon, its human name, a QR and a copy button so it can be shared,
 * with a link to the contacts dialog.
 */
@Composable
fun YourPaynymDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // `remember` has no keys, so `myCode` runs only on this dialog's first composition. Later
    // recompositions, such as toggling `showContacts`, reuse the value, and a change in storage is
    // not seen until the dialog is composed again.
    val code = remember { PaymentCode.myCode(context) }
    // The name is derived from the remembered code, so it always matches what the identicon and QR
    // show.
    val name = remember { PaynymName.cosmic(code) }
    // This is plain `remember`, not `rememberSaveable`, so the flag resets if the composition is
    // recreated, for example on a configuration change.
    var showContacts by remember { mutableStateOf(false) }

    // A back press or outside tap calls `onDismiss`. The caller has to stop composing this
    // function for the dialog to close.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PyTheme.bg)
                .border(1.dp, PyTheme.primary, RectangleShape)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.pnym_your_paynym),
                    color = PyTheme.primary,
                    style = PyType.mono(16f),
                    letterSpacing = 3.sp,
                )
                // The weight takes up the leftover width, which pushes the contacts link to the
                // right end of the header row.
                Spacer(Modifier.width(1.dp).weight(1f))
                // Opens the contacts dialog.
                Text(
                    stringResource(R.string.pnym_contacts),
                    color = PyTheme.cyan, style = PyType.mono(11f),
                    modifier = Modifier.clickableNoRipple { showContacts = true },
                )
            }
            Spacer(Modifier.height(16.dp))

            // The warning is only added on top of the normal layout. Nothing below is skipped, so
            // the identicon, name, QR, text and copy button still receive `code`.
            if (code.isEmpty()) {
                // The code is read from secure storage and can come back empty;
                // warn instead of silently showing nothing.
                Text(
                    "PAYNYM UNAVAILABLE",
                    color = PyTheme.danger, style = PyType.mono(12f),
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Your PayNym identity could not be read from secure storage, " +
                        "so your code can't be shown. Do NOT share a new code — " +
                        "unlock the device and reopen the app. If this persists " +
                        "after a restore, your identity may not have transferred; " +
                        "check before receiving PayNym payments.",
                    color = PyTheme.yellow, style = PyType.mono(9f),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
            }

            // Visual identity from the same code the QR encodes.
            Identicon(code, 52)
            Spacer(Modifier.height(10.dp))
            // The name is shown as plain text and is not clickable or copyable.
            Text(
                name,
                color = PyTheme.yellow, style = PyType.mono(15f),
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(14.dp))

            // The QR encodes exactly the string that is printed below it and copied by the button.
            QrCode(text = code, size = 220.dp)
            Spacer(Modifier.height(14.dp))
            // The full code, wrapped, for reading by hand.
            Text(
                code,
                color = PyTheme.cyan, style = PyType.mono(10f),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.pnym_share_hint),
                color = PyTheme.primaryDim, style = PyType.mono(9f),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, PyTheme.primary, RectangleShape)
                    .clickableNoRipple {
                        // This copies the full code to the system clipboard. The dialog gives no
                        // visual confirmation and stays open afterwards.
                        clipboard.setText(AnnotatedString(code))
                    }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CopyGlyph(tint = PyTheme.primary, size = 12.dp)
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.pnym_copy_code),
                    color = PyTheme.primary, style = PyType.mono(12f),
                )
            }
        }
    }

    // This sits outside the `Dialog` content lambda, so the contacts dialog opens as its own
    // window over this one. Its dismiss callback only clears the flag, which returns the user to
    // this dialog rather than closing both.
    if (showContacts) {
        PaynymContactsDialog(onDismiss = { showContacts = false })
    }
}
