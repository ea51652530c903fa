/*
 * Callable that plays a warning haptic and reports a message to the client by its id and pubkey.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.ui.Haptics

internal class ReportMessageAction(private val client: NostrClient, private val m: NostrEvent) : () -> Unit {
    override fun invoke() { Haptics.warning(); client.reportMessage(m.id, m.pubkey) }
}
