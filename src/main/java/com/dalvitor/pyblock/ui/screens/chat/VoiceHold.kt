package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Live voice-hold state: whether a recording is running or being cancelled, how long it
 *  has run and the current input level. */
internal class VoiceHold {
    var recording by mutableStateOf(false)
    var cancelling by mutableStateOf(false)
    /**
     * The primitive state holders avoid boxing on the frequent timer and level updates, and each
     * write recomposes its readers.
     */
    var elapsedMs by mutableLongStateOf(0L)
    var level by mutableFloatStateOf(0f)
}
