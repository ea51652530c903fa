package com.dalvitor.pyblock.data.mesh

import android.content.Context

import com.dalvitor.pyblock.data.nostr.BackupRelays

/**
 * Posts an event to the primary backup relay, then hands the result to
 * the callback on the mesh thread.
 */
internal suspend fun relayPost(ctx: Context, eventJson: String, id: String, done: (Int?) -> Unit) {
    // The status code may be null; the callback gets it unchanged.
    val code = MeshBridgeNet.post(BackupRelays.primary(ctx), eventJson, id)
    // The callback runs on the mesh thread, not the caller's coroutine.
    Mesh.onMeshThread { done(code) }
}
