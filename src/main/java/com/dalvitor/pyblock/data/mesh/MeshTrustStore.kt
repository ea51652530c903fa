package com.dalvitor.pyblock.data.mesh

import org.json.JSONException

/** Pinned signing keys, looked up by fingerprint. */
interface MeshTrustStore {
    /**
     * A null result means nothing is pinned under this fingerprint.
     */
    fun get(fingerprint: String): ByteArray?

    @Throws(JSONException::class)
    fun put(fingerprint: String, signingKey: ByteArray)
}
