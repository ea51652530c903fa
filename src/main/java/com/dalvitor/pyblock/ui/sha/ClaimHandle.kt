package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.myHandle
import com.dalvitor.pyblock.data.perks.PerkApi
import com.dalvitor.pyblock.ui.Haptics

/** claim the typed handle: on success it becomes ours and the done note is shown,
 *  otherwise the error is shown in the note.
 */
internal suspend fun claimHandle(
    client: NostrClient,
    done: String,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    mine: MutableState<String?>,
    note: MutableState<Pair<String, Color>?>,
) {
    val r = PerkApi.handle("claim", name.value, client.myPubkey)
    // Cleared before the result is checked, so the ui unlocks whether the claim worked or not.
    busy.value = false
    if (r.ok) {
        // The handle is stored on both the client and the screen state so they agree.
        client.myHandle = name.value
        mine.value = name.value
        note.value = done to Sha.ok
        Haptics.success()
    } else {
        note.value = PerkApi.handleErrorText(r.error) to Sha.warn
        Haptics.error()
    }
}
