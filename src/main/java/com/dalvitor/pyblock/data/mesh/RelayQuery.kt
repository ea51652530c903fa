package com.dalvitor.pyblock.data.mesh

import android.content.Context

import com.dalvitor.pyblock.data.nostr.BackupRelays

/**
 * Queries the primary backup relay, then hands the returned lines to the
 * callback on the mesh thread.
 */
internal suspend fun relayQuery(ctx: Context, filter: String, done: (List<String>?) -> Unit) {
    val lines = MeshBridgeNet.query(BackupRelays.primary(ctx), filter)
    // The callback runs on the mesh thread, not the caller's coroutine.
    Mesh.onMeshThread { done(lines) }
}
