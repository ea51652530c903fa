package org.pelrador

/**
 * A key of a policy: a public key, an x-only key or a fingerprint.
 */
sealed class PkOrF {
    data class Pubkey(
        val `value`: String
    ) : PkOrF()
    data class XOnlyPubkey(
        val `value`: String
    ) : PkOrF()
    data class Fingerprint(
        val `value`: String
    ) : PkOrF()

    companion object
}

