package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent

private class RetryAction(private val client: NostrClient, private val m: NostrEvent) : () -> Unit {
    /**
     * Retry is keyed only by event id; the pubkey goes unused.
     */
    override fun invoke() { client.retry(m.id) }
}
