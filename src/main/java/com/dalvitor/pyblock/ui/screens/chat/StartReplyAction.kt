/*
 * Binds one message to the client, the peer key, the UI state and the editing, draft and replyTo
 * states. Invoking it calls startReply with all of them, passing the message as the last argument.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrUiState

internal class StartReplyAction(
    private val message: DMMessage,
    private val client: NostrClient,
    private val peerKey: String,
    private val state: State<NostrUiState>,
    private val editing: MutableState<DMMessage?>,
    private val draft: MutableState<String>,
    private val replyTo: MutableState<DMMessage?>,
) : () -> Unit {
    override fun invoke() {
        startReply(client, peerKey, state, editing, draft, replyTo, message)
    }
}
