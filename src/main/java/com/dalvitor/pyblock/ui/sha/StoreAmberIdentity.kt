/*
 * Passes the key and signer package to Nostr.useAmber. On failure it clears asking and shows a
 * localized error. On success it copies the preview name, signs and verifies a kind 30078 event,
 * zeroes the returned array, saves the event if it verified, and restarts the app.
 */
package com.dalvitor.pyblock.ui.sha

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.ChatShred
import com.dalvitor.pyblock.data.nostr.DmKeyAttestation
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient

internal suspend fun storeAmberIdentity(ctx: Context, publicKey: String, pkg: MutableState<String>, asking: MutableState<Boolean>, error: MutableState<String?>, preview: MutableState<NostrClient.ProfilePreview?>) {
    val nsec = runCatching { Nostr.useAmber(ctx, publicKey, pkg.value) }.getOrNull()
    if (nsec == null) {
        asking.value = false
        error.value = ctx.getString(R.string.cid_store_failed)
        return
    }
    preview.value?.name?.let { Nostr.setDisplayName(ctx, it) }
    val now = System.currentTimeMillis() / 1000
    val attestationEvent = runCatching {
        Nostr.signPublic(ctx, 30078, "", DmKeyAttestation.tags(publicKey, nsec, now), now, true)
    }.getOrNull()
    // If the event fails verification, nothing is saved, but the restart still happens.
    val attestation = if (attestationEvent != null && DmKeyAttestation.verify(attestationEvent, now) != null) attestationEvent else null
    // The array is zeroed even when signing threw, because runCatching absorbed that failure.
    nsec.fill(0)
    if (attestation != null) Nostr.setAmberAttestation(ctx, attestation)
    ChatShred.restartApp(ctx)
}
