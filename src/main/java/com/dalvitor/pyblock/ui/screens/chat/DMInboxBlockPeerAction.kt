package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.ui.Haptics

/** Block this peer from the long-press menu by marking it as the peer to block. */
internal class DMInboxBlockPeerAction(
    private val peer: String,
    private val blockPeer: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        Haptics.tap()
        // Only records the peer in state; nothing is blocked here.
        blockPeer.value = peer
    }
}
