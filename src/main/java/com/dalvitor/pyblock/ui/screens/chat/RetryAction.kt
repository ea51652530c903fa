package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient

/**
 * Retries this message, identified only by its id.
 */
private class RetryAction(
    private val client: NostrClient,
    private val message: DMMessage,
) : () -> Unit {
    override fun invoke() {
        client.retry(message.id)
    }
}
