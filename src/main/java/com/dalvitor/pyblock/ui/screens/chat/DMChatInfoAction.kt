/*
 * Adapts a no-argument callback for one peer's chat info into a ChatInfoAction call, where mute
 * and clear only set the two dialog flags this class captures.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient

class DMChatInfoAction(
    val client: NostrClient,
    val peer: String,
    val fiatPin: String,
    val showMuteDialog: MutableState<Boolean>,
    val showClearDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Mute and clear only raise their dialog flags here.
     */
    override fun invoke() {
        ChatInfoAction(client, peer, fiatPin,
            onRequestMute = { showMuteDialog.value = true },
            onClear = { showClearDialog.value = true },
        )
    }
}
