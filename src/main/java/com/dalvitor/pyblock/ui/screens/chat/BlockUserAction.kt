/*
 * Callable that plays a warning haptic and then asks the client to block or unblock the author of
 * this message.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.ui.Haptics

internal class BlockUserAction(private val client: NostrClient, private val m: NostrEvent) : (Boolean) -> Unit {
    override fun invoke(block: Boolean) { Haptics.warning(); client.blockUser(m.pubkey, block) }
}
