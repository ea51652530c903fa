/*
 * Callback for the load-earlier button. While the shared UI state reports a load in progress, a
 * tap neither vibrates nor calls loadEarlier again.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrUiState
import com.dalvitor.pyblock.ui.Haptics

internal class LoadEarlierAction(
    private val client: NostrClient,
    private val state: State<NostrUiState>,
) : () -> Unit {
    override fun invoke() {
        if (!state.value.loadingEarlier) {
            Haptics.tap()
            client.loadEarlier()
        }
    }
}
