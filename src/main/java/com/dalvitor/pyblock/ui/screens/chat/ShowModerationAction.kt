/*
 * Gives haptic feedback, then sets the shared showModeration flag to true; repeated taps leave it
 * true.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.ui.Haptics

internal class ShowModerationAction(
    private val showModeration: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        Haptics.tap()
        showModeration.value = true
    }
}
