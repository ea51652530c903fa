/*
 * Handles one press on the mic/send button inside a pointer-input scope. When sending is possible
 * the press acts as a send click. Without microphone permission it requests permission and lets
 * the press end without recording. Otherwise it starts the recorder, writes the recording and
 * drag-cancel state into the shared VoiceHold for the HUD, and on release cancels the take or
 * stops and delivers it.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation

import com.dalvitor.pyblock.data.chat.VoiceRecorder
import com.dalvitor.pyblock.ui.Haptics

// ── Hold-to-record gesture ───────────────────────────────────────────────

/**
 * Press-and-hold to record a voice note; release to send; slide left to
 * cancel. When `canSend` is true the same press gesture sends the message
 * instead.
 */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.holdToRecord(
    canSend: Boolean,
    onSend: () -> Unit,
    askMic: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    hold: VoiceHold,
    cancelPx: Float,
    onHint: () -> Unit,
    onVoice: (VoiceRecorder.Take) -> Unit,
    granted: androidx.compose.runtime.MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    if (canSend) {
        // Plain click-up sends; nothing special.
        val ok = waitForUpOrCancellation() != null
        // A null result means the press was cancelled rather than released, so nothing is sent.
        if (ok) onSend()
        return
    }
    if (!granted.value) {
        askMic.launch(Manifest.permission.RECORD_AUDIO)
        waitForUpOrCancellation()
        return
    }
    val ok = recorder.start()
    if (!ok) { Haptics.error(); waitForUpOrCancellation(); return }
    Haptics.tap()
    hold.recording = true
    hold.cancelling = false
    hold.elapsedMs = 0L
    val start = down.position
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
        // With cancelPx 80, a finger 100px left of the start gives -100 < -80 and marks cancel.
        // Sliding back clears it.
        hold.cancelling = (ch.position.x - start.x) < -cancelPx
        if (!ch.pressed) break
    }
    // recording may already be false here, for instance after RecorderDisposer ran, so the
    // recorder is not stopped or cancelled again.
    if (!hold.recording) return
    hold.recording = false
    if (hold.cancelling) {
        recorder.cancel()
        hold.cancelling = false
    } else {
        val take = recorder.stop()
        if (take == null) onHint()
        else onVoice(take)
    }
}
