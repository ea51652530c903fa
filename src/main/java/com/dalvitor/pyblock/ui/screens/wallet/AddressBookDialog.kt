/*
 * Shows a modal dialog that asks for a name for an address before it is added to the address book.
 * SaveToBookDialog keeps the typed name in local Compose state and shows a shortened form of the
 * address. When the confirm button is tapped, it passes the name up through onSave, so the caller
 * does the storing. bookField is the private single-line input it uses, and it lays a placeholder
 * over the field while the field is empty. Both buttons end by calling onDismiss, so callers hide
 * the dialog there.
 */
package com.dalvitor.pyblock.ui.screens.wallet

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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.LocalizedApp

/** Dialog that saves an address to the address book under a name entered by the user. */
@Composable
fun SaveToBookDialog(
    address: String,
    initialName: String = "",
    titleRes: Int = R.string.abook_save_title,
    onSave: (name: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The remember block has no keys, so a new initialName after the first composition does not
    // reset text the user has already typed.
    var name by remember { mutableStateOf(initialName) }
    Dialog(onDismissRequest = onDismiss) {
      LocalizedApp {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.bg)
                .border(1.dp, Sha.pp, Sha.shape)
                .padding(18.dp),
        ) {
            Text(
                stringResource(titleRes),
                color = Sha.pp, style = Sha.mono(14f), letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(4.dp))
            // Addresses longer than 22 characters are cut down to the first 14 and the last 6
            // around an ellipsis. For example, a 42-character address is shown as 21 characters,
            // while one of exactly 22 is shown whole.
            Text(
                if (address.length > 22) "${address.take(14)}…${address.takeLast(6)}"
                else address,
                color = Sha.ppDim, style = Sha.mono(9f),
            )
            Spacer(Modifier.height(10.dp))
            bookField(stringResource(R.string.abook_name_placeholder), name, KeyboardType.Text) { name = it }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Text(
                    stringResource(R.string.wallet_cancel), color = Sha.pp, style = Sha.mono(13f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).border(1.dp, Sha.pp, Sha.shape).clickableNoRipple { onDismiss() }.padding(vertical = 10.dp),
                )
                Text(
                    stringResource(R.string.abook_add), color = Sha.bg, style = Sha.mono(13f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).background(Sha.pp).clickableNoRipple {
                        // The name goes out exactly as typed, with no trimming and no check for an
                        // empty value, so onSave must handle a blank name.
                        onSave(name)
                        // The dialog closes itself after saving, so the caller does not have to
                        // dismiss it separately in onSave.
                        onDismiss()
                    }.padding(vertical = 10.dp),
                )
            }
        }
      }
    }
}

/**
 * Bordered single-line text input whose keyboard type is chosen by the caller and whose edits go
 * back only through onChange.
 */
@Composable
private fun bookField(placeholder: String, value: String, type: KeyboardType, onChange: (String) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Sha.pp.copy(alpha = 0.4f), Sha.shape)
            .padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // BasicTextField draws no placeholder of its own, so this Text sits under it in the same
        // Box and disappears once the value is non-empty.
        if (value.isEmpty()) Text(placeholder, color = Sha.ppDim, style = Sha.mono(11f))
        // The field is controlled: it shows only the value it is given, so onChange must update
        // the caller's state or typing has no effect.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = Sha.mono(11f).copy(color = Sha.pp),
            keyboardOptions = KeyboardOptions(keyboardType = type),
            cursorBrush = SolidColor(Sha.pp),
            singleLine = true,
        )
    }
}
