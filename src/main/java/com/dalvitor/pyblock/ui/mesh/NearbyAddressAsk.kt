package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshPeer
import com.dalvitor.pyblock.data.mesh.MeshTxRelay

/** Asks the peer for an address; when the ask goes out it is recorded with the contact's name. */
internal fun askNearbyAddress(peer: MeshPeer, contact: MeshContacts.Contact,
                     asking: MutableState<Pair<String, String>?>) {
    // A null id means no ask went out; asking is then left unchanged.
    val id = MeshTxRelay.askAddress(peer.peerID) ?: return
    // Replaces any earlier pending ask.
    asking.value = id to contact.name
}
