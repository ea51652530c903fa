package com.dalvitor.pyblock.data.mesh

/** What the engine reports; every callback runs on the engine's (mesh) thread. */
interface MeshListener {
    fun onPeersChanged(peers: List<MeshPeer>) {}
    fun onCapabilities(peerID: String, fingerprint: String, bits: Long) {}
    fun onRelinked(peerID: String) {}
    fun onChainHeight(peerID: String, fingerprint: String, typed: ByteArray) {}
    fun onBridge(peerID: String, fingerprint: String, typed: ByteArray) {}
    fun onDmWrap(peerID: String, fingerprint: String, typed: ByteArray) {}
    fun onPeerKey(peerID: String, fingerprint: String, staticKey: ByteArray) {}
    fun onPrekey(peerID: String, fingerprint: String, staticKey: ByteArray, prekey: MeshM2.Prekey) {}
    fun onCourier(peerID: String, fingerprint: String, msg: MeshM2.Courier) {}
    fun onPublicMessage(m: MeshChatMessage) {}
    fun onPrivateMessage(peerID: String, m: MeshChatMessage) {}
    fun onDelivered(peerID: String, messageID: String) {}
    fun onRead(peerID: String, messageID: String) {}
    fun onControl(peerID: String, text: String) {}
    fun onReach(peerID: String, hops: Int?, rssi: Int?) {}
    fun onSessionEstablished(peerID: String) {}
}
