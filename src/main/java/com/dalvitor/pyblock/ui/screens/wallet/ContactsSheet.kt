/*
 * Shows the stored contacts in a full-screen sheet, filtered by a search string and split into a
 * paynym section and an address section. The sheet works in one of two modes. When onSelect is
 * given, tapping a row hands that contact back and closes the sheet. Otherwise the sheet manages
 * the list: AddContactCard adds an entry, and the ✕ on each row deletes one. All state lives in
 * ContactsSheet, and the smaller composables only receive values and callbacks. Every add or
 * remove bumps reloadTick, which makes the remembered list read storage again.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.Contact
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.util.PaymentUri
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * A non-null onSelect puts the sheet in select mode, where rows can be picked but not added or
 * removed. A null onSelect puts it in manage mode, which shows the add card and the per-row delete
 * buttons.
 */
@Composable
fun ContactsSheet(
    onSelect: ((Contact) -> Unit)?,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Bumped after every add or remove so the stored contacts are read again.
    var reloadTick by remember { mutableIntStateOf(0) }
    val selectMode = onSelect != null
    // Keyed on reloadTick, so Contacts.all is called only when the tick changes, not on every
    // recomposition. A change made to storage without bumping the tick would not appear until the
    // sheet is opened again.
    val contacts = remember(reloadTick) { Contacts.all(context) }
    var search by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newValue by remember { mutableStateOf("") }
    // Recomputed on each recomposition from the current draft value. It drives both the error
    // styling in the add card and whether Save is enabled.
    val newValueOk = Contacts.isValidValue(newValue)

    // The query is trimmed and lowercased, and names and values are lowercased too, so the match
    // ignores case. For example, a search of " Al " becomes "al" and matches a name "Alice" or any
    // value containing "AL". An empty query keeps every contact.
    val q = search.trim().lowercase()
    val visible = if (q.isEmpty()) contacts
    else contacts.filter {
        it.name.lowercase().contains(q) || it.value.lowercase().contains(q)
    }
    // Each filtered contact lands in exactly one of the two lists. Both lists keep the order
    // returned by Contacts.all.
    val paynymRows = visible.filter { it.isPaynym }
    val addressRows = visible.filter { !it.isPaynym }

    FullScreenSheet(onClose) {
        // weight(1f) lets this column take the height the sheet gives it, so the inner scrolling
        // column below can also be weighted.
        Column(Modifier.fillMaxWidth().weight(1f).padding(20.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.weight(1f)) {
                    ShaScreenTitle(stringResource(R.string.wiz_contacts_title), color = Sha.pp)
                }
                Text(
                    "✕",
                    color = Sha.ppDim,
                    style = Sha.mono(22f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple {
                        Haptics.tap()
                        onClose()
                    }
                )
            }
            Spacer(Modifier.height(12.dp))
            // The query is stored as typed, and trimming happens only when the filter is computed.
            ctField(stringResource(R.string.wiz_contacts_search), search, KeyboardType.Text) {
                search = it
            }
            Spacer(Modifier.height(12.dp))
            // Only the list area scrolls, so the title row and the search field stay fixed above
            // it.
            Column(
                Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // The add card and the add button are built only in manage mode.
                if (!selectMode) {
                    if (adding) {
                        // The draft name and value are hoisted here so that Save can pass them to
                        // Contacts.upsert. Typed values are trimmed on every change. Paste first
                        // tries PaymentUri.parse, and it uses that result's address unless
                        // scanDecision is REFUSE. If parsing fails or the decision is REFUSE, the
                        // raw clipboard text goes through AddressCheck.normalize instead. An empty
                        // clipboard becomes an empty string, which then follows that same
                        // fallback.
                        AddContactCard(
                            name = newName,
                            onName = { newName = it },
                            value = newValue,
                            onValue = { newValue = it.trim() },
                            valueOk = newValueOk,
                            onPaste = {
                                val raw = clipboard.getText()?.text?.trim().orEmpty()
                                val forGate = PaymentUri.parse(raw)
                                    ?.takeIf { it.scanDecision() != ChainTags.Decision.REFUSE }
                                    ?.address
                                    ?: AddressCheck.normalize(raw)
                                newValue = forGate
                            },
                            onSave = {
                                val saved = Contacts.upsert(context, newName, newValue)
                                if (saved != null) {
                                    // This block runs only when upsert returns a non-null result.
                                    // On a null result the card stays open and keeps the typed
                                    // input.
                                    Haptics.success()
                                    adding = false
                                    newName = ""
                                    newValue = ""
                                    // Bumping the tick re-runs the remembered Contacts.all, so the
                                    // new or updated contact shows up in the list at once.
                                    reloadTick++
                                }
                            },
                            onCancel = {
                                adding = false
                                newName = ""
                                newValue = ""
                            }
                        )
                    } else {
                        sheetBtn(stringResource(R.string.ct_add), Sha.pp, onClick = {
                            Haptics.tap()
                            adding = true
                        })
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // This message covers the case of nothing stored at all. The no-match text further
                // down covers the case where stored contacts are hidden by the search.
                if (contacts.isEmpty()) {
                    Text(
                        stringResource(R.string.wiz_contacts_empty),
                        color = Sha.ppDim,
                        style = Sha.mono(11f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 40.dp)
                    )
                } else {
                    if (paynymRows.isNotEmpty()) {
                        section(stringResource(R.string.wiz_contacts_paynyms))
                        // The same onPick and onRemove logic is repeated for the address rows.
                        // Only the section title and the marker glyph differ between the two
                        // blocks.
                        paynymRows.forEach { c ->
                            ContactRow(
                                contact = c,
                                marker = "◇",
                                selectMode = selectMode,
                                onPick = {
                                    Haptics.select()
                                    onSelect?.invoke(c)
                                    onClose()
                                },
                                onRemove = if (!selectMode) {
                                    {
                                        // The contact is deleted from storage first, then the tick
                                        // is bumped so the list is read again without it.
                                        Contacts.remove(context, c)
                                        reloadTick++
                                    }
                                } else null
                            )
                        }
                    }
                    if (addressRows.isNotEmpty()) {
                        section(stringResource(R.string.wiz_contacts_addresses))
                        addressRows.forEach { c ->
                            ContactRow(
                                contact = c,
                                marker = "◈",
                                selectMode = selectMode,
                                onPick = {
                                    Haptics.select()
                                    onSelect?.invoke(c)
                                    onClose()
                                },
                                onRemove = if (!selectMode) {
                                    {
                                        Contacts.remove(context, c)
                                        reloadTick++
                                    }
                                } else null
                            )
                        }
                    }
                    // Reached only when contacts exist but the current query filters out all of
                    // them.
                    if (paynymRows.isEmpty() && addressRows.isEmpty()) {
                        Text(
                            stringResource(R.string.wiz_contacts_no_match),
                            color = Sha.ppDim,
                            style = Sha.mono(11f),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(top = 20.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Small spaced caption placed above each group of rows.
 */
@Composable
private fun section(label: String) {
    Text(
        label,
        color = Sha.ppDim,
        letterSpacing = 2.sp,
        style = Sha.mono(10f),
        modifier = Modifier.padding(top = 6.dp, bottom = 8.dp)
    )
}

/**
 * Tapping a row does something only in select mode, where it calls onPick. The trailing slot shows
 * a ✕ when onRemove is non-null and the marker glyph otherwise. Because ContactsSheet passes
 * onRemove only in manage mode, manage rows show the ✕ and select rows show the marker.
 */
@Composable
private fun ContactRow(
    contact: Contact,
    marker: String,
    selectMode: Boolean,
    onPick: () -> Unit,
    onRemove: (() -> Unit)?
) {
    Row(
        Modifier.fillMaxWidth()
            .padding(bottom = 8.dp)
            .border(1.dp, Sha.pp.copy(alpha = 0.25f), Sha.shape)
            .clickableNoRipple { if (selectMode) onPick() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The identicon is built from the contact's value rather than its name, so two entries
        // with the same value look alike.
        Identicon(contact.value, 28)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.name, color = Sha.pp, style = Sha.mono(13f), maxLines = 1)
            Text(contact.short, color = Sha.ppDim, style = Sha.mono(9f), maxLines = 1)
        }
        Spacer(Modifier.width(8.dp))
        if (onRemove != null) {
            Text(
                "✕",
                color = Sha.ppDim,
                style = Sha.mono(13f),
                modifier = Modifier
                    .clickableNoRipple {
                        // Removal happens right after the warning haptic, with no confirmation
                        // step.
                        Haptics.warning()
                        onRemove()
                    }
                    .padding(horizontal = 6.dp)
            )
        } else {
            Text(marker, color = Sha.ppDim, style = Sha.mono(12f))
        }
    }
}

/**
 * Holds no state of its own. Every field value, the validity flag and each action come from
 * ContactsSheet.
 */
@Composable
private fun AddContactCard(
    name: String,
    onName: (String) -> Unit,
    value: String,
    onValue: (String) -> Unit,
    valueOk: Boolean,
    onPaste: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit
) {
    Column(
        Modifier.fillMaxWidth()
            .border(1.dp, Sha.pp.copy(alpha = 0.4f), Sha.shape)
            .padding(12.dp)
    ) {
        Text(
            stringResource(R.string.ct_new),
            color = Sha.ppDim,
            letterSpacing = 2.sp,
            style = Sha.mono(10f)
        )
        Spacer(Modifier.height(8.dp))
        ctField(stringResource(R.string.book_name_field), name, KeyboardType.Text, onChange = onName)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.ct_value_label),
                color = Sha.ppDim,
                letterSpacing = 1.sp,
                style = Sha.mono(9f),
                modifier = Modifier.weight(1f)
            )
            Text(
                stringResource(R.string.wallet_paste),
                color = Sha.pp,
                style = Sha.mono(11f),
                modifier = Modifier.clickableNoRipple {
                    Haptics.tap()
                    onPaste()
                }
            )
        }
        Spacer(Modifier.height(4.dp))
        // The field is marked as an error only when it is non-blank and invalid, so an empty field
        // is not flagged.
        ctField(
            stringResource(R.string.wallet_send_to_placeholder),
            value,
            KeyboardType.Ascii,
            isError = value.isNotBlank() && !valueOk,
            onChange = onValue
        )
        if (value.isNotBlank() && !valueOk) {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.ct_invalid),
                color = Sha.danger,
                style = Sha.mono(9f)
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Save is enabled only by valueOk, so the name field is not checked here before onSave
            // runs.
            sheetBtn(
                stringResource(R.string.sw_save),
                Sha.pp,
                Modifier.weight(1f),
                filled = true,
                enabled = valueOk,
                onClick = { onSave() }
            )
            Spacer(Modifier.width(10.dp))
            sheetBtn(
                stringResource(R.string.wallet_cancel),
                Sha.ppDim,
                Modifier.weight(1f),
                onClick = { onCancel() }
            )
        }
    }
}

/**
 * Draws the placeholder text first and then the text field on top of it in the same bordered box.
 * The placeholder shows only while value is empty. The field is single-line and uses the keyboard
 * type passed in. Its border switches to the danger colour when isError is true.
 */
@Composable
private fun ctField(
    placeholder: String,
    value: String,
    keyboardType: KeyboardType,
    isError: Boolean = false,
    onChange: (String) -> Unit
) {
    Box(
        Modifier.fillMaxWidth()
            .border(1.dp, if (isError) Sha.danger else Sha.pp.copy(alpha = 0.4f), Sha.shape)
            .padding(10.dp)
    ) {
        if (value.isEmpty()) {
            Text(placeholder, color = Sha.ppDim, style = Sha.mono(13f))
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = Sha.mono(13f).copy(color = Sha.pp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(Sha.pp),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
