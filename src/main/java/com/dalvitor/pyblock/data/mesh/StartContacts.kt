package com.dalvitor.pyblock.data.mesh

/** Combine transform for peers and contacts; the values themselves are unused. */
internal suspend fun startContacts(peers: List<MeshPeer>, contacts: Map<String, MeshContacts.Contact>) {
}
