/*
 * A () -> Unit click handler for picking an invoice while a message is being edited. It calls
 * pickInvoice with m.id, the peer and the current edit result.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient

class PickEditInvoiceClick(
    val m: DMMessage,
    val client: NostrClient,
    val peer: String,
    val editInResult: State<InvoiceResult?>,
    val editBolt12Invoice: MutableState<String?>,
    val editBlockedReason: MutableState<String?>,
    val editSelectedAmount: MutableState<Long?>,
    val editDecodedAmount: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // The amount is locked whenever a BOLT12 invoice is present and blocked whenever a reason
        // string is set. The amounts come back through the two setters.
        pickInvoice(client, m.id, peer, editInResult.value,
            lockAmount = editBolt12Invoice.value != null,
            blocked = editBlockedReason.value != null,
            setSelectedAmount = { editSelectedAmount.value = it },
            setDecodedAmount  = { editDecodedAmount.value = it },
        )
    }
}
