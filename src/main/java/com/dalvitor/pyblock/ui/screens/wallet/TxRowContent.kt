/*
 * Draws one activity transaction: a badge chosen from direction and amount, a headline with the
 * recipient's last six characters, an amount line whose time label and colour come from
 * confirmation age, the recipient address that copies a JSON description on tap, and an editable
 * note. Note editing is coordinated across rows through two shared states: editingNote holds the
 * txid of the single row being edited, and noteDraft holds its text. Confirming writes the draft
 * through TxLabelStore, closes the editor and then calls onEdit.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BdkNode
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TxRowContent(
    incoming: Boolean,
    tx: BdkNode.ActivityTx,
    index: Int,
    onEdit: () -> Unit,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    notesLabel: String,
    copiedTo: MutableState<Int>,
    editingNote: MutableState<String?>,
    noteDraft: MutableState<String>,
) {
    val ctx = LocalContext.current
    // A reward needs an incoming row with a positive received amount; an incoming row with zero
    // received gets the down arrow and blue instead.
    val isReward = tx.received > 0 && incoming
    IconBadge(
        icon = when { isReward -> Icons.Filled.EmojiEvents; incoming -> Icons.Filled.KeyboardArrowDown; else -> Icons.Filled.KeyboardArrowUp },
        tint  = when { isReward -> Green; incoming -> Blue; else -> Orange },
    )
    // takeLast returns the whole address when it has fewer than six characters.
    val addrTail = tx.recipient.takeLast(6)
    Text(if (incoming) stringResource(R.string.headline_received_entry, addrTail) else stringResource(R.string.headline_sent_to, addrTail),
        style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
    // Whole minutes since confirmedAt, read as epoch seconds because it is subtracted from
    // currentTimeMillis / 1000; for example, a confirmation 7,500 seconds ago gives 125 minutes.
    // The value is null while unconfirmed.
    val mins = tx.confirmedAt?.let { ((System.currentTimeMillis() / 1000) - it) / 60 }
    // A confirmation time with height 0 counts as waiting, and this case is checked before the age
    // labels.
    val waitingForCb = tx.confirmedAt != null && tx.height == 0
    // Branches run in order: 125 minutes gives the hours label with 2, and 3,000 minutes gives the
    // days label with 2.
    val timeLabel = when {
        tx.confirmedAt == null -> stringResource(R.string.tx_status_pending)
        waitingForCb           -> stringResource(R.string.tx_status_time_waiting_for_cb)
        mins != null && mins < 60L -> stringResource(R.string.tx_status_time_minutes, mins)
        mins != null && mins < 1440L -> stringResource(R.string.tx_status_time_hours, mins / 60)
        mins != null           -> stringResource(R.string.tx_status_time_days, mins / 1440)
        else                   -> stringResource(R.string.tx_status_confirmed)
    }
    // Pending rows are muted, and incoming rows under an hour old use tertiary; every other row
    // uses primary.
    val chipTint = when {
        tx.confirmedAt == null -> OnSurfaceVar
        mins != null && mins < 60 && incoming -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.primary
    }
    Text(if (incoming) stringResource(R.string.headline_total_received, Format.formatSats(tx.recipient, tx.received), timeLabel)
         else stringResource(R.string.headline_total_sent, Format.formatSats(tx.recipient, tx.sent), timeLabel),
        style = MaterialTheme.typography.bodyLarge, color = chipTint)
    // Un appui sur l'adresse copie la transaction en JSON dans le
    // presse-papier.
    Text(tx.recipient, style = MonoBody.copy(fontSize = 11.sp), color = OnSurfaceVar,
        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        modifier = Modifier.pointerInput(tx) {
            // runCatching makes a failing JSON build or clipboard write a silent no-op.
            detectTapGestures(onTap = {
                runCatching {
                    // The JSON has fixed zero version, lockTime and mass, no inputs, and one
                    // output carrying received when incoming or sent otherwise; toString(2)
                    // indents it by two spaces.
                    clipboard.setText(AnnotatedString(org.json.JSONObject().apply {
                        put("txid", tx.txid); put("version", 0); put("lockTime", 0)
                        put("inputs", org.json.JSONArray())
                        put("outputs", org.json.JSONArray().put(org.json.JSONObject().apply {
                            put("value", if (incoming) tx.received else tx.sent); put("scriptPublicKey", org.json.JSONObject().put("version", 0).put("scriptPublicKey", ""))
                        }))
                        put("mass", 0); put("payload", "")
                        put("verboseData", org.json.JSONObject().apply {
                            put("transactionId", tx.txid)
                            // blockTime appears only once confirmedAt is set.
                            tx.confirmedAt?.let { put("blockTime", it) }
                        })
                    }.toString(2)))
                }
            })
        })
    // Note (annotation) de cette transaction, saisissable à la main
    // (expense/income selon le sens).
    run {
        // Only the row whose txid equals editingNote shows the editor, so opening one row's note
        // closes any other.
        val editing = editingNote.value == tx.txid
        val existing = com.dalvitor.pyblock.data.wallet.TxLabelStore.get(tx.txid)
        val label = if (incoming) "🧾" else "💳"
        if (editing) {
            androidx.compose.material3.OutlinedTextField(
                value = noteDraft.value,
                onValueChange = { noteDraft.value = it },
                label = { Text(stringResource(R.string.tx_note_label_with_suggestion, label)) },
                placeholder = { Text(stringResource(R.string.tx_note_placeholder_explorer)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The draft is trimmed before saving, and onEdit runs after the editor is closed.
                val confirmEdit = {
                    com.dalvitor.pyblock.data.wallet.TxLabelStore.set(ctx, tx.txid, noteDraft.value.trim())
                    editingNote.value = null
                    onEdit()
                }
                TextButton(onClick = confirmEdit) { Text("✓") }
                // Cancel closes the editor without writing; the draft is reseeded the next time a
                // note is opened.
                TextButton(onClick = { editingNote.value = null }) { Text("✕") }
            }
        } else {
            // With no stored note, notesLabel serves as the prompt; a tap seeds the draft with the
            // stored text before opening the editor.
            Text(if (existing.isNotEmpty()) "$label $existing" else "$label $notesLabel",
                style = MaterialTheme.typography.labelMedium, color = OnSurfaceVar,
                modifier = Modifier.clickable { noteDraft.value = existing; editingNote.value = tx.txid })
        }
    }
}
