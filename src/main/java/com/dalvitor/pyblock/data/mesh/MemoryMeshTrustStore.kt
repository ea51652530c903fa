package com.dalvitor.pyblock.data.mesh

/** An in-memory [MeshTrustStore] holding at most [MAX] signing keys. */
class MemoryMeshTrustStore : MeshTrustStore {
    /**
     * Insertion order is eviction order. Only put refreshes an entry; get does not.
     */
    private val signingKeys = LinkedHashMap<String, ByteArray>()

    @Synchronized override fun get(fingerprint: String) = signingKeys[fingerprint]

    @Synchronized
    override fun put(fingerprint: String, signingKey: ByteArray) {
        // Reinsert moves a known pin to the newest end, so eviction order stays least recently updated.
        signingKeys.remove(fingerprint)
        signingKeys[fingerprint] = signingKey
        while (signingKeys.size > MAX) signingKeys.remove(signingKeys.keys.first())
    }

    companion object {
        const val MAX = 256
    }
}
