package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.ui.Haptics

internal class BlockAction(
    private val client: NostrClient,
    private val message: NostrEvent,
) : () -> Unit {
    override fun invoke() {
        // The warning haptic is used rather than tap, and it fires before blockUser runs.
        Haptics.warning()
        client.blockUser(message.pubkey)
    }
}
