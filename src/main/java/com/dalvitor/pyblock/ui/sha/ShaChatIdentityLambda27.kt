/*
 * Holds a public key, package name, extras map, client and the asking, error, package and preview
 * states. Each time this no-argument callback runs, it hands all of them to chatIdentityAction27.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

class ShaChatIdentityLambda27(
    private val publicKey: String,
    private val scope: CoroutineScope,
    private val asking: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val extras: Map<*, *>,
    private val pkg: MutableState<String>,
    private val client: NostrClient,
    private val pkgName: String,
    private val preview: MutableState<NostrClient.ProfilePreview?>
) : Function0<Unit> {
    override fun invoke() {
        chatIdentityAction27(publicKey, scope, asking, error, extras, pkg, client, pkgName, preview)
    }
}
