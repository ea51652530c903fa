package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.ui.Haptics

/**
 * The blocked flag is passed through, and onBack runs whatever its value. A room message's
 * form blocks its author and stays in the room.
 */
internal class BlockAction(
    private val client: NostrClient,
    private val peerKey: String,
    private val onBack: () -> Unit,
) : (Boolean) -> Unit {
    constructor(client: NostrClient, message: NostrEvent) : this(client, message.pubkey, {})

    override fun invoke(blocked: Boolean) {
        // Haptic feedback, block the peer, then leave the conversation.
        Haptics.warning()
        client.blockUser(peerKey, blocked)
        onBack()
    }
}
