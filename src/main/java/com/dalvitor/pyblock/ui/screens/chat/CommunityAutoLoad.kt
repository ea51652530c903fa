package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrUiState

// Loads earlier history once the list is primed and scrolled away from the
// bottom, at most once every 10 seconds.
internal fun communityAutoLoad(
    client: NostrClient,
    primed: MutableState<Boolean>,
    atBottom: State<Boolean>,
    state: State<NostrUiState>,
    lastAutoLoad: MutableState<Long>,
) {
    val now = System.currentTimeMillis()
    if (primed.value
        && !atBottom.value
        && !state.value.loadingEarlier
        && now - lastAutoLoad.value > 10_000
    ) {
        // The time is stamped before loadEarlier is called, so a second call within 10 seconds is
        // skipped even if loadingEarlier has not yet turned true.
        lastAutoLoad.value = now
        client.loadEarlier()
    }
}
