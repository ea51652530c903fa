package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient

/** looks up the saved profile of the imported key for the preview.
 *  a failed lookup just leaves the preview empty.
 */
internal suspend fun importIdentityLookup(
    client: NostrClient,
    parsed: ByteArray,
    preview: MutableState<NostrClient.ProfilePreview?>,
    looking: MutableState<Boolean>,
) {
    // runCatching turns any failure into null, so a failed lookup clears an earlier preview
    // instead of keeping it.
    preview.value = runCatching {
        client.fetchProfile(Nostr.pubkeyOf(parsed))
    }.getOrNull()
    // Reached on success and failure alike, so the lookup indicator always turns off.
    looking.value = false
}
