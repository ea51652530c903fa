package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.chat.VoicePlayer

/** Stops the voice player on dispose if it is playing this note. */
internal class VoiceStopper(
    private val n: VoiceNote.Note,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * The key check keeps a disposed row from stopping a different note that is now playing.
     */
    override fun dispose() { if (VoicePlayer.playingKey == n.url) VoicePlayer.stop() }
}
