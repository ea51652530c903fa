/*
 * Adapts chatIdentityContent21 to a composable lambda. It keeps the scope, context, client,
 * completion callback and the identity screen's mutable states, and forwards them with the
 * composer on every invocation.
 */
package com.dalvitor.pyblock.ui.sha

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class ShaChatIdentityLambda21(
    private val scope: CoroutineScope,
    private val context: Context,
    private val client: NostrClient,
    private val onDone: () -> Unit,
    private val asking: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val pkg: MutableState<String>,
    private val pub: MutableState<String?>,
    private val looking: MutableState<Boolean>,
    private val preview: MutableState<NostrClient.ProfilePreview?>
) : Function2<Composer, Int, Unit> {
    /**
     * $changed is passed on as received, so Compose's skip bits reach the callee unchanged.
     */
    override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
        chatIdentityContent21(scope, context, client, onDone, asking, error, pkg, pub, looking, preview, `$composer`, `$changed`)
    }
}
