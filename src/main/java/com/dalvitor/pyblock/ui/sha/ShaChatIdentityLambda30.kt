/*
 * Adapts chatIdentityContent30 to a composable lambda. The captured context, scope, client, onDone
 * callback and mutable states are passed on with the composer and change flags whenever Compose
 * invokes it.
 */
package com.dalvitor.pyblock.ui.sha

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class ShaChatIdentityLambda30(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: NostrClient,
    private val onDone: () -> Unit,
    private val asking: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val pkg: MutableState<String>,
    private val pub: MutableState<String?>,
    private val looking: MutableState<Boolean>,
    private val preview: MutableState<NostrClient.ProfilePreview?>
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(`$composer`: Composer, `$changed`: Int) {
        // Context comes before scope here, which is the reverse of chatIdentityContent21's call.
        chatIdentityContent30(context, scope, client, onDone, asking, error, pkg, pub, looking, preview, `$composer`, `$changed`)
    }
}
