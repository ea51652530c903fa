/*
 * Shows a dialog over the PayNym contact book kept through PaynymBook, with a form to add contacts
 * and a list of the saved ones. The list and the form text live in remembered Compose state. Every
 * add or remove writes through PaynymBook first and then reloads the whole list with
 * PaynymBook.all, so the rows follow what storage returns. nymField draws both inputs, and its
 * change callbacks also clear the invalid-code flag. In picker mode a tapped row is passed to
 * onSelect, and only then is onDismiss called.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.PaynymBook
import com.dalvitor.pyblock.data.crypto.PaynymContact
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.LockGlyph
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

/**
 * Local PayNym address book. Both modes let the user add a contact by
 * alias and payment code (the code can be pasted from the clipboard).
 *
 *  - picker (`onSelect != null`): tapping a row hands the contact to
 *    [onSelect] and closes the dialog.
 *  - manager (`onSelect == null`): rows can be removed from the book.
 *
 * Each row shows the contact's identicon and a shortened code (first
 * twelve and last six characters).
 */
@Composable
fun PaynymContactsDialog(
    onSelect: ((PaynymContact) -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The book is read once, on first composition. After that the list changes only when this
    // dialog adds or removes a contact, so changes made to the book elsewhere while it is open are
    // not shown.
    var contacts by remember { mutableStateOf(PaynymBook.all(context)) }
    var alias by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // This flag is set only when upsert returns null. Any edit to either field clears it, so the
    // error text hides as soon as the user types.
    var invalidCode by remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(PyTheme.bg)
                .border(1.dp, PyTheme.primary, RectangleShape)
                .padding(18.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(if (onSelect != null) R.string.pnymc_title_pay else R.string.pnymc_title_book),
                    color = PyTheme.primary,
                    style = PyType.mono(15f),
                    letterSpacing = 3.sp
                )
                // The weighted spacer takes up all the free width, which pushes the close glyph to
                // the right edge of the header.
                androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                Text(
                    "✕",
                    color = PyTheme.primaryDim,
                    style = PyType.mono(20f),
                    modifier = Modifier.clickableNoRipple { onDismiss() }
                )
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))

            // Add-contact form: alias, then code with a paste button, add below.
            nymField(stringResource(R.string.pnymc_alias_placeholder), alias, KeyboardType.Text) {
                // The alias edit clears the code error too, because the flag refers to the last
                // add attempt as a whole.
                alias = it; invalidCode = false
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    nymField(stringResource(R.string.pnymc_code_placeholder), code, KeyboardType.Ascii) {
                        // This field is controlled: nymField shows only what is stored here, so
                        // both assignments must stay in the callback.
                        code = it; invalidCode = false
                    }
                }
                androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                // This is the paste button. It replaces the code with the trimmed clipboard text.
                // If getText returns null, the code is left as it was. Pasting does not go through
                // nymField, so it does not reset invalidCode.
                Box(
                    modifier = Modifier
                        .border(1.dp, PyTheme.primary.copy(alpha = 0.5f), RectangleShape)
                        .clickableNoRipple { clipboard.getText()?.text?.let { code = it.trim() } }
                        .padding(10.dp)
                ) { CopyGlyph(PyTheme.cyan, 13.dp) }
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            // canAdd only checks the prefix, and the check is case-sensitive and made after
            // trimming. For example, "  PM8T…" passes but "pm8t…" does not. The full check is left
            // to PaynymBook.upsert.
            val canAdd = code.trim().startsWith("PM")
            Text(
                stringResource(R.string.pnymc_add_contact),
                color = if (canAdd) PyTheme.bg else PyTheme.primaryDim,
                style = PyType.mono(12f),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .background(if (canAdd) PyTheme.primary else Color.Transparent)
                    .border(1.dp, if (canAdd) PyTheme.primary else PyTheme.primaryDim, RectangleShape)
                    .clickableNoRipple {
                        // While canAdd is false, a tap does nothing. The muted, transparent
                        // styling above is the only sign that the button is disabled.
                        if (canAdd) {
                            // upsert receives the alias and code exactly as typed, without
                            // trimming. A null result is treated as a rejected code. A non-null
                            // result clears the form and reloads the list.
                            val saved = PaynymBook.upsert(context, alias, code)
                            if (saved != null) {
                                alias = ""; code = ""
                                // The list is re-read rather than updated with saved, so an upsert
                                // that replaces an existing contact shows up without adding a
                                // duplicate row.
                                contacts = PaynymBook.all(context)
                            } else invalidCode = true
                        }
                    }
                    .padding(vertical = 8.dp)
            )
            if (invalidCode) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.pnymc_invalid_code),
                    color = PyTheme.danger,
                    style = PyType.mono(9f)
                )
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))

            // The empty-list message depends on the mode: picker and manager each use their own
            // string.
            if (contacts.isEmpty()) {
                Text(
                    stringResource(
                        if (onSelect != null) R.string.pnymc_empty_pick else R.string.pnymc_empty_book
                    ),
                    color = PyTheme.primaryDim,
                    style = PyType.mono(11f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // The list grows up to 300 dp and then scrolls. Every row is composed at once,
                // since this is a plain Column and not a lazy list.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Rows are emitted in the order PaynymBook.all returns them, with no explicit
                    // keys.
                    contacts.forEach { c ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .border(1.dp, PyTheme.primary.copy(alpha = 0.25f), RectangleShape)
                                .clickableNoRipple {
                                    // In manager mode a tap on the row body does nothing. The only
                                    // action there is the remove glyph.
                                    if (onSelect != null) {
                                        onSelect(c)
                                        onDismiss()
                                    }
                                }
                                .padding(10.dp)
                        ) {
                            // The identicon is derived from the payment code, so two contacts with
                            // the same code and different aliases look the same.
                            Identicon(c.code, sizeDp = 32)
                            androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    c.displayName,
                                    color = PyTheme.primary,
                                    style = PyType.mono(13f).copy(fontWeight = FontWeight.Bold)
                                )
                                // For a 116-character code this shows characters 1–12, an ellipsis
                                // and characters 111–116. For codes shorter than 18 characters the
                                // two parts share characters.
                                Text(
                                    "${c.code.take(12)}…${c.code.takeLast(6)}",
                                    color = PyTheme.primaryDim,
                                    style = PyType.mono(9f)
                                )
                            }
                            // The remove glyph appears only when there is no onSelect callback.
                            // Picker rows show a lock glyph in its place.
                            if (onSelect == null) {
                                Text(
                                    "✕",
                                    color = PyTheme.danger,
                                    style = PyType.mono(13f, androidx.compose.ui.text.font.FontWeight.ExtraBold),
                                    modifier = Modifier.clickableNoRipple {
                                        // The contact is removed by its id, and then the list is
                                        // reloaded from storage.
                                        PaynymBook.remove(context, c.id)
                                        contacts = PaynymBook.all(context)
                                    }
                                )
                            } else {
                                LockGlyph(PyTheme.magenta, 12.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Single-line bordered input with cyan mono text and a hint shown while empty. */
@Composable
private fun nymField(
    hint: String,
    value: String,
    keyboardType: KeyboardType,
    onChange: (String) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, PyTheme.primary.copy(alpha = 0.4f), RectangleShape)
            .padding(10.dp)
    ) {
        // The hint and the text field are stacked in the same Box. The hint is drawn only while
        // the value is empty, so the two never overlap.
        if (value.isEmpty()) {
            Text(hint, color = PyTheme.primaryDim, style = PyType.mono(11f))
        }
        // This field keeps no text of its own: the value shown is whatever the caller stores from
        // onChange. With singleLine set, the input cannot wrap or take a newline from the Enter
        // key.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = PyType.mono(11f).copy(color = PyTheme.cyan),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType
            ),
            cursorBrush = SolidColor(PyTheme.cyan),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
