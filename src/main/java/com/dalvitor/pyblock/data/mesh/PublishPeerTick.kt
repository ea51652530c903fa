package com.dalvitor.pyblock.data.mesh

/** Runs an outbox tick with its default argument. */
internal fun publishPeerTick() {
    // This runs on the caller's thread, with no hop to the mesh thread.
    Mesh.outboxTick()
}
