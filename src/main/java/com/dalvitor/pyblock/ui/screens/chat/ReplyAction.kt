/*
 * Reply tap callback: it makes this message the shared reply target, then gives haptic feedback.
 * Replying to another message replaces the target.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.ui.Haptics

internal class ReplyAction(
    private val message: NostrEvent,
    private val replyTo: MutableState<NostrEvent?>,
) : () -> Unit {
    override fun invoke() {
        replyTo.value = message
        Haptics.tap()
    }
}
