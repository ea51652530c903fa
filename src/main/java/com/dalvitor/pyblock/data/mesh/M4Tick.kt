package com.dalvitor.pyblock.data.mesh

import android.content.Context

/**
 * The M4 tick: syncs the header window against the Kyoto tip off the
 * mesh thread, ignoring failures, then updates the chain and publishes
 * M4 on the mesh thread.
 */
internal suspend fun m4Tick(ctx: Context) {
    // A failed tip fetch or sync is dropped, and the mesh-thread step still runs.
    runCatching {
        Mesh.window.sync(MeshWallet.kyotoTip(ctx))
    }
    Mesh.onMeshThread {
        Mesh.chain.verifiedMoved()
        Mesh.publishM4()
    }
}
