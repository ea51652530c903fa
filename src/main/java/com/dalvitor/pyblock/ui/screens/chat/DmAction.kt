/*
 * Tap callback that opens a direct message with the message's author; it does nothing for the
 * user's own messages.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrEvent

internal class DmAction(
    private val mine: Boolean,
    private val onDm: (String) -> Unit,
    private val message: NostrEvent,
) : () -> Unit {
    override fun invoke() {
        if (!mine) onDm(message.pubkey)
    }
}
