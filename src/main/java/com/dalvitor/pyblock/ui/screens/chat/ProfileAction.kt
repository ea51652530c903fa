/*
 * Callable that passes the message's pubkey to the profile callback.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrEvent

internal class ProfileAction(private val onProfile: (String) -> Unit, private val m: NostrEvent) : () -> Unit {
    override fun invoke() { onProfile(m.pubkey) }
}
