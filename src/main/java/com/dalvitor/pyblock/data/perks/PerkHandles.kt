package com.dalvitor.pyblock.data.perks

import com.dalvitor.pyblock.data.nostr.NostrClient

/**
 * Claims [name] as [client]'s @handle; on success the client keeps it and republishes its
 * profile with it. Null when claimed, else the localized reason.
 */
suspend fun PerkApi.claimHandle(client: NostrClient, name: String): String? {
    val r = handle("claim", name, client.myPubkey)
    if (!r.ok) return handleErrorText(r.error)
    client.setMyHandle(name)
    return null
}

/** Releases [client]'s @handle; null when released (or none is held), else the localized reason. */
suspend fun PerkApi.unclaimHandle(client: NostrClient): String? {
    val name = client.myHandle() ?: return null
    val r = handle("release", name, client.myPubkey)
    if (!r.ok) return handleErrorText(r.error)
    client.setMyHandle(null)
    return null
}
