package com.dalvitor.pyblock.data.mesh

/**
 * Per-peer state: the peer's advertised Noise static key, the stable identity
 * [fingerprint] = SHA-256(noise key), display/control metadata, and the
 * [signingPublicKey] learned from a packet signature, with [signingKeyVerified]
 * marking whether that key has been proven.
 */
data class MeshPeer(
    val peerID: String,
    val nickname: String,
    val noisePublicKey: ByteArray,
    val signingPublicKey: ByteArray,
    val isConnected: Boolean,
    val lastSeen: Long,
    val signingKeyVerified: Boolean = false,
    /** When [signingKeyVerified] last flipped true. */
    val provenAt: Long = 0,
) {
    /**
     * Recomputed on every read from the Noise key alone, so learning or proving a signing key
     * never changes the fingerprint.
     */
    val fingerprint: String get() = MeshCrypto.sha256(noisePublicKey).toHex()
}
