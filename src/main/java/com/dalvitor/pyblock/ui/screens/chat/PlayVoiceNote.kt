/*
 * Downloads a sealed voice note, opens it to AAC audio and plays it. It reports each stage through
 * three Compose states that the caller owns.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.chat.VoicePlayer
import com.dalvitor.pyblock.data.net.ChatMediaRepo
import com.dalvitor.pyblock.ui.Haptics

/** Fetches a voice note, opens it and starts playback.
 *  `playing` is reset by the player's callback. */
internal suspend fun playVoiceNote(
    n: VoiceNote.Note,
    ctx: android.content.Context,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    failed: androidx.compose.runtime.MutableState<Boolean>,
    playing: androidx.compose.runtime.MutableState<Boolean>,
) {
    loading.value = true
    failed.value = false
    val sealed = ChatMediaRepo.fetchVoice(n.url)
    // A failed fetch and a failed open both yield null and take the same failure path.
    val aac = sealed?.let { VoiceNote.open(n, it) }
    loading.value = false
    if (aac == null) {
        failed.value = true
        Haptics.error()
        return
    }
    // playing becomes true only after play reports success. The completion callback sets it back
    // to false.
    val ok = VoicePlayer.play(ctx.applicationContext, n.url, aac) { playing.value = false }
    if (ok) playing.value = true else { failed.value = true; Haptics.error() }
}
