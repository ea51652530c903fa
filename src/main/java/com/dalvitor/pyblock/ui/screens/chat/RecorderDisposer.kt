package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.chat.VoiceRecorder

/** A `DisposableEffect` result that cancels a running recording when the
 *  button leaves composition, and clears the hold-HUD flag. */
internal class RecorderDisposer(
    private val recorder: VoiceRecorder,
    private val hold: VoiceHold,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Clearing recording also makes a still-running holdToRecord skip stop and send on release.
     */
    override fun dispose() { recorder.cancel(); hold.recording = false }
}
