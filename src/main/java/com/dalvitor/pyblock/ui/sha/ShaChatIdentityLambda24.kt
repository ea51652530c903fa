/*
 * Captures a scope, a key, a client and the asking, error and looking states, and passes them all
 * to chatIdentityAction24 whenever this no-argument callback runs.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class ShaChatIdentityLambda24(
    private val scope: CoroutineScope,
    private val asking: MutableState<Boolean>,
    private val key: String,
    private val client: NostrClient,
    private val error: MutableState<String?>,
    private val looking: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        chatIdentityAction24(scope, asking, key, client, error, looking)
    }
}
