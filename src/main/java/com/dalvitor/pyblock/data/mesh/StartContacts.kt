package com.dalvitor.pyblock.data.mesh

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Opens the verified contacts and keeps their peer map in step: whenever the peers or the
 * contacts change, [MeshContacts.refresh] recomputes which connected peer is which contact.
 */
internal fun startContacts() {
    MeshContacts.init(Mesh.appCtx)
    // The values themselves are unused; refresh reads the current ones.
    Mesh.io.launch { combine(Mesh.peers, MeshContacts.contacts) { _, _ -> MeshContacts.refresh() }.collect() }
}
