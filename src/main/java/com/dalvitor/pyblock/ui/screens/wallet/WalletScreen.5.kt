package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.CbfCheckpoints
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.components.GuardWindowTouches
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Body of the import key dialog. Once a key was imported it shows the result and a
 * done button; otherwise it shows the key field with its paste, cancel and confirm
 * controls and the current error, if any.
 */
@Composable
private fun ImportKeyDialogContent(
    onDismiss: () -> Unit,
    clipboardManager: ClipboardManager,
    context: Context,
    result: MutableState<String?>,
    input: MutableState<String>,
    error: MutableState<String?>,
) {
    // Called before any content and outside the result branch, so both stay in effect while the
    // dialog shows either the key field or the import result.
    SecureFlag()
    GuardWindowTouches()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Sha.bg)
            .border(1.dp, Sha.pp, Sha.shape)
            .padding(20.dp)
    ) {
        Text(
            stringResource(R.string.wallet_import_title),
            color = Sha.pp,
            letterSpacing = 2.sp,
            style = Sha.mono(15f),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.wallet_import_hint),
            color = Sha.ppDim,
            style = Sha.mono(9f),
        )
        Spacer(Modifier.height(4.dp))
        // `"%,d"` groups digits with the default locale's separator, so 1234567 becomes
        // "1,234,567" in an English locale.
        Text(
            stringResource(R.string.wallet_import_scan_floor_note, "%,d".format(CbfCheckpoints.EARLIEST)),
            color = Sha.pp,
            style = Sha.mono(9f),
        )
        Spacer(Modifier.height(12.dp))
        // A non-null result switches the dialog to its done state and removes the field and
        // confirm button. The same dialog therefore cannot run the import a second time.
        if (result.value != null) {
            Text(
                stringResource(R.string.wallet_import_done_ok),
                color = Sha.pp,
                style = Sha.mono(14f),
            )
            // `MutableState.value` cannot be smart-cast, so `toString()` turns it into text. The
            // check above means it is not null here.
            Text(
                result.value.toString(),
                color = Sha.pp,
                style = Sha.mono(10f),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.wallet_import_done_button),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Sha.pp, Sha.shape)
                    .clickableNoRipple(onDismiss)
                    .padding(vertical = 10.dp),
                color = Sha.pp,
                textAlign = TextAlign.Center,
                style = Sha.mono(13f),
            )
        } else {
            Field(
                stringResource(R.string.wallet_import_field_placeholder),
                input.value,
                KeyboardType.Ascii,
            ) {
                // Trimmed on every edit, so the stored key never keeps leading or trailing
                // whitespace. Any edit also clears the previous error, so a message never stays
                // under a changed key.
                input.value = it.trim()
                error.value = null
            }
            Row(
                modifier = Modifier
                    .clickableNoRipple { pasteFromClipboard(clipboardManager, context, input) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CopyGlyph(Sha.pp, 11.dp)
                Spacer(Modifier.width(4.dp))
                Text(
                    stringResource(R.string.wallet_paste),
                    color = Sha.pp,
                    style = Sha.mono(11f),
                )
            }
            error.value?.let {
                Text(
                    it,
                    color = Sha.danger,
                    style = Sha.mono(10f),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel and the done button both just call `onDismiss`.
                Text(
                    stringResource(R.string.wallet_cancel),
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, Sha.pp, Sha.shape)
                        .clickableNoRipple(onDismiss)
                        .padding(vertical = 10.dp),
                    color = Sha.pp,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(13f),
                )
                // The outcome comes back only through the shared states: it sets `result` to show
                // the done view, or `error` to show a message under the field.
                Text(
                    stringResource(R.string.wallet_import_confirm),
                    modifier = Modifier
                        .weight(1f)
                        .background(Sha.pp)
                        .clickableNoRipple { confirmImport(context, input, result, error) }
                        .padding(vertical = 10.dp),
                    color = Sha.bg,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(13f),
                )
            }
        }
    }
}
