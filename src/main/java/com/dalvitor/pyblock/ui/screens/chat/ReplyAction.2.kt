package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.nostr.NostrEvent

private class ReplyAction(private val m: NostrEvent, private val replyTo: MutableState<NostrEvent?>) : () -> Unit {
    /**
     * Sets only the reply target; edit mode and draft stay untouched.
     */
    override fun invoke() { replyTo.value = m }
}
