/*
 * Callable that switches the composer to editing a message and prefills the draft with its current
 * text.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.nostr.NostrEvent

internal class EditMessageAction(
    private val m: NostrEvent,
    private val editing: MutableState<NostrEvent?>,
    private val replyTo: MutableState<NostrEvent?>,
    private val draft: MutableState<String>,
) : () -> Unit {
    /**
     * The reply target is cleared so that editing and replying are never both active.
     */
    override fun invoke() { editing.value = m; replyTo.value = null; draft.value = m.content }
}
