package com.dalvitor.pyblock.data.mesh

/** Wipe the durable history store, if one is open. */
internal fun clearHistory() {
    // If history is null, nothing happens and nothing is reported.
    Mesh.history?.wipe()
}
