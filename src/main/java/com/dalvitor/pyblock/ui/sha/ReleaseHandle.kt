package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.myHandle
import com.dalvitor.pyblock.data.perks.PerkApi

/** release the held handle: on success the local handle is cleared,
 *  otherwise the error is shown in the note.
 */
internal suspend fun releaseHandle(
    h: String,
    client: NostrClient,
    busy: MutableState<Boolean>,
    mine: MutableState<String?>,
    note: MutableState<Pair<String, Color>?>,
) {
    val r = PerkApi.handle("release", h, client.myPubkey)
    // Cleared before the result is checked, so the ui unlocks whether the release worked or not.
    busy.value = false
    if (r.ok) {
        // The client and the screen state are both cleared so they stay in step.
        client.myHandle = null
        mine.value = null
        note.value = null
    } else note.value = PerkApi.handleErrorText(r.error) to Sha.warn
}
