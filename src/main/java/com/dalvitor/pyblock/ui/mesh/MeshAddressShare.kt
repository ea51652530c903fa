package com.dalvitor.pyblock.ui.mesh

import android.content.Context

import com.dalvitor.pyblock.data.mesh.MeshTxRelay

/** Answers an address ask through [MeshTxRelay.share]. */
internal suspend fun shareMeshAddress(ctx: Context, ask: MeshTxRelay.AddrAsk) {
    // Suspends until the share call returns, so it needs a coroutine.
    MeshTxRelay.share(ctx, ask)
}
