package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent

/**
 * Retries this message, identified only by its id (a DM, or a room event whose pubkey goes unused).
 */
internal class RetryAction(
    private val client: NostrClient,
    private val id: String,
) : () -> Unit {
    constructor(client: NostrClient, message: DMMessage) : this(client, message.id)
    constructor(client: NostrClient, m: NostrEvent) : this(client, m.id)

    override fun invoke() {
        client.retry(id)
    }
}
