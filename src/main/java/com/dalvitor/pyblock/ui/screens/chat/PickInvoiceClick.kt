/*
 * A () -> Unit click handler that calls pickInvoice for the peer with no preset amount (sats =
 * null). It passes the selectedSats callback and the MutableState holders for the decoded amount,
 * the loading flag and the error.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient

class PickInvoiceClick(
    val client: NostrClient,
    val peer: String,
    val selectedSats: (Long?) -> Unit,
    val decodedAmount: MutableState<Long?>,
    val isLoadingInvoice: MutableState<Boolean>,
    val loadError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pickInvoice(client, peer, sats = null, selectedSats = selectedSats, decodedAmount = decodedAmount,
            isLoadingInvoice = isLoadingInvoice, errorState = loadError)
    }
}
