/*
 * Callable that plays a tap haptic and sends a reaction to a message, giving both its id and
 * pubkey.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.ui.Haptics

internal class ReactAction(private val client: NostrClient, private val m: NostrEvent) : (String) -> Unit {
    override fun invoke(e: String) { Haptics.tap(); client.react(m.id, m.pubkey, e) }
}
