package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.ui.Haptics

/**
 * Shows the actions for one message; a new message replaces the previous one.
 */
internal class SetActionsForAction(
    private val message: DMMessage,
    private val actionsFor: MutableState<DMMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Haptic feedback, then mark this message as the one whose actions are shown.
        Haptics.warning()
        actionsFor.value = message
    }
}
