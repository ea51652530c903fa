/*
 * Asks the Amber signer for a public key through AmberBridge and writes the outcome into the
 * caller's Compose states. Asking is cleared once the launch returns. If no key parses, a
 * localized error is set and nothing else changes. Otherwise it stores the signer package and key,
 * then fetches a profile preview while looking is true.
 */
package com.dalvitor.pyblock.ui.sha

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.AmberBridge
import com.dalvitor.pyblock.data.nostr.AmberSigner
import com.dalvitor.pyblock.data.nostr.NostrClient

internal suspend fun askAmberPublicKey(ctx: Context,
    asking: MutableState<Boolean>,
    error: MutableState<String?>,
    pkg: MutableState<String>,
    pub: MutableState<String?>,
    looking: MutableState<Boolean>,
    client: NostrClient,
    preview: MutableState<NostrClient.ProfilePreview?>) {
    val r = AmberBridge.launch(AmberSigner.publicKeyIntent())
    asking.value = false
    val npub = AmberSigner.parsePublicKey(r?.getStringExtra("result"))
    if (npub == null) {
        error.value = ctx.getString(R.string.cid_amber_no_answer)
        return
    }
    // A blank package extra falls back to the default signer package
    pkg.value = r?.getStringExtra("package")?.takeIf { it.isNotBlank() }
        ?: "com.greenart7c3.nostrsigner"
    pub.value = npub
    looking.value = true
    // A failed profile fetch leaves the preview null, while the key stays stored.
    preview.value = runCatching { client.fetchProfile(npub) }.getOrNull()
    looking.value = false
}
