/*
 * Clears the copied flag after 1.5 seconds, so the confirmation shows briefly.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedRequest(copiedRequest: MutableState<Boolean>) {
    delay(1500L)
    copiedRequest.value = false
}
