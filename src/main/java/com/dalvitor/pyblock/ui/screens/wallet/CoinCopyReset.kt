package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the "copied" marker after a short while unless another copy replaced it.
internal suspend fun coinCopyReset(tag: String, copied: MutableState<String?>): Unit {
    delay(1_800)
    // A repeated copy of the same tag is also cleared by this earlier timer.
    if (copied.value == tag) {
        copied.value = null
    }
}
