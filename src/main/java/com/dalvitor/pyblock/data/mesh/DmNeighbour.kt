package com.dalvitor.pyblock.data.mesh

/** Forwards the neighbour event to the chat hook. */
internal fun dmNeighbour(h: Mesh.ChatHook) {
    // This runs on the caller's thread, with no hop to the mesh thread.
    h.dmNeighbour()
}
