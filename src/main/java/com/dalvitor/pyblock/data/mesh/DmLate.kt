package com.dalvitor.pyblock.data.mesh

/** Forwards a late wrap to the chat hook. */
internal fun dmLate(h: Mesh.ChatHook, wrapId: String, wrapJson: String) {
    // Both arguments pass through unchanged, on the caller's thread.
    h.dmLate(wrapId, wrapJson)
}
