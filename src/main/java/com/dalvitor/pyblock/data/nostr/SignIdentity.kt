package com.dalvitor.pyblock.data.nostr

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.AppStrings
import kotlinx.coroutines.flow.update

/** Sign a public event and hand it to [then]; any signing failure counts as not signed. */
internal suspend fun NostrClient.signIdentity(
    kind: Int,
    content: String,
    tags: List<List<String>>,
    interactive: Boolean,
    then: (NostrEvent) -> Unit,
) {
    // runCatching also swallows CancellationException, so a cancelled signing counts as not
    // signed.
    val signed = runCatching {
        Nostr.signPublic(ctx, kind, content, tags, now(), interactive)
    }.getOrNull()
    // A non-interactive failure is dropped without telling the UI.
    if (signed != null) then(signed)
    // An interactive Amber refusal is reported to the UI.
    else if (interactive) _state.update { it.copy(lastRejection = AppStrings.get(R.string.cid_amber_not_signed)) }
}
