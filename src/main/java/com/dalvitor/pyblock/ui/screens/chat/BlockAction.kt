package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.ui.Haptics

/**
 * The blocked flag is passed through, and onBack runs whatever its value.
 */
private class BlockAction(
    private val client: NostrClient,
    private val peerKey: String,
    private val onBack: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(blocked: Boolean) {
        // Haptic feedback, block the peer, then leave the conversation.
        Haptics.warning()
        client.blockUser(peerKey, blocked)
        onBack()
    }
}
