package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.util.findActivity

// Copies a result line to the clipboard and marks it as copied.
private fun copyResultLine(
    clip: ClipboardManager,
    line: String,
    copiedField: MutableState<Boolean>
) {
    Haptics.select()
    clip.setText(AnnotatedString(line))
    copiedField.value = true
}

// Opens the transaction in the block explorer; failures are ignored.
private fun openTxInExplorer(
    ctx: Context,
    txid: String
) {
    Haptics.tap()
    // Swallows startActivity failures, such as no app handling the link. When no activity is
    // found, nothing opens and no error shows.
    runCatching {
        ctx.findActivity()?.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://mempool.space/tx/$txid"))
        )
    }
}

// Saves the recipient as a contact under the entered name and closes the save prompt.
private fun saveRecipientContact(
    ctx: Context,
    outcome: SendOutcome,
    contactField: MutableState<String>,
    savedField: MutableState<Boolean>,
    savingField: MutableState<Boolean>
) {
    Haptics.thock()
    // Saved is true only when upsert returns non-null. A null result leaves it false, but the
    // prompt still closes on the next line.
    savedField.value = Contacts.upsert(ctx, contactField.value, outcome.contactValue) != null
    savingField.value = false
}
