/*
 * Runs the three-message XX handshake as a step counter that selects a token list; each
 * writeMessage or readMessage call walks that list, mixing public keys into the hash and DH
 * results into the key through the shared NoiseSymmetricState, then handles the payload and
 * advances the step. Calls must alternate by role: the initiator writes step 0, reads step 1 and
 * writes step 2, while the responder reads, writes, then reads. Once step reaches 3, transport()
 * splits the symmetric state into the two ciphers.
 */
package com.dalvitor.pyblock.data.mesh

import java.io.ByteArrayOutputStream

/**
 * Minimal Noise handshake engine for the mesh `XX` pattern:
 *
 *   `Noise_XX_25519_ChaChaPoly_SHA256`
 *   -> e
 *   <- e, ee, s, es
 *   -> s, se
 *
 * After both sides finish, [transport] returns the send/receive CipherStates.
 */
class NoiseHandshakeState(
    private val initiator: Boolean,
    private val localStaticPrivate: ByteArray,
    prologue: ByteArray = ByteArray(0),
    // Optional ephemeral private key, used once instead of a generated one.
    private var fixedEphemeral: ByteArray? = null,
) {
    /**
     * Seeded from the protocol name, this chaining state is carried through every step, so a
     * message processed out of order corrupts all later keys.
     */
    private val symmetricState = NoiseSymmetricState(PROTOCOL_NAME)
    private val localStaticPublic = MeshCrypto.x25519Public(localStaticPrivate)

    private var ephemeralPrivate: ByteArray? = null
    private var remoteEphemeral: ByteArray? = null
    /**
     * Filled only when an "s" token is read and decrypted, so callers can check the peer's
     * identity after the handshake.
     */
    var remoteStatic: ByteArray? = null
        private set

    /** Message index: 0 -> first message, 1 -> second, 2 -> third; 3 means complete. */
    private var step = 0
    val isComplete: Boolean get() = step >= 3

    init {
        // The prologue enters the hash before any message, so both sides must pass the same bytes
        // for their handshake hashes to match.
        symmetricState.mixHash(prologue)
    }

    /**
     * Writer and reader share this table, so the side writing step 1 and the side reading step 1
     * process identical tokens; any step of 2 or more maps to the final list.
     */
    private fun tokensFor(step: Int): List<String> = when (step) {
        0 -> listOf("e")
        1 -> listOf("e", "ee", "s", "es")
        else -> listOf("s", "se")
    }

    @Throws(NoiseException::class)
    private fun mixDH(priv: ByteArray?, pub: ByteArray?) {
        // A null key here means a DH token came before the key it needs, such as "ee" before the
        // remote ephemeral was read.
        val a = priv ?: throw NoiseException("missing keys")
        val b = pub ?: throw NoiseException("missing keys")
        // Any failure inside x25519 is reported as a bad public key.
        val shared = try {
            MeshCrypto.x25519(a, b)
        } catch (_: Exception) {
            throw NoiseException("invalid public key")
        }
        symmetricState.mixKey(shared)
        // The raw shared secret is wiped once it has been mixed into the key.
        shared.fill(0)
    }

    /** Build the next outgoing handshake message, optionally carrying [payload]. */
    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray {
        if (isComplete) throw NoiseException("handshake complete")
        val out = ByteArrayOutputStream()
        for (token in tokensFor(step)) {
            when (token) {
                "e" -> {
                    // A supplied ephemeral is used once; clearing it means any later "e" token
                    // generates a fresh key.
                    val e = fixedEphemeral ?: MeshCrypto.x25519NewPrivate()
                    fixedEphemeral = null
                    ephemeralPrivate = e
                    val ePub = MeshCrypto.x25519Public(e)
                    out.write(ePub)
                    symmetricState.mixHash(ePub)
                }
                "s" -> out.write(symmetricState.encryptAndHash(localStaticPublic))
                "ee" -> mixDH(ephemeralPrivate, remoteEphemeral)
                "es" -> if (initiator) mixDH(ephemeralPrivate, remoteStatic) else mixDH(localStaticPrivate, remoteEphemeral)
                "se" -> if (initiator) mixDH(localStaticPrivate, remoteEphemeral) else mixDH(ephemeralPrivate, remoteStatic)
            }
        }
        // The payload always follows the token bytes, which is why readMessage treats everything
        // after its last token as payload.
        out.write(symmetricState.encryptAndHash(payload))
        step += 1
        return out.toByteArray()
    }

    /** Process an incoming handshake message; returns the decrypted payload. */
    @Throws(NoiseException::class)
    fun readMessage(message: ByteArray): ByteArray {
        if (isComplete) throw NoiseException("handshake complete")
        var offset = 0
        for (token in tokensFor(step)) {
            when (token) {
                "e" -> {
                    // An ephemeral public key is a raw 32 bytes.
                    if (message.size - offset < 32) throw NoiseException("invalid message")
                    val re = message.copyOfRange(offset, offset + 32)
                    validatePublicKey(re)
                    remoteEphemeral = re
                    symmetricState.mixHash(re)
                    offset += 32
                }
                "s" -> {
                    // Before any DH the static key travels as plain 32 bytes; after one it carries
                    // a 16-byte tag. In message 2, "ee" precedes "s", so with an empty payload the
                    // message is 32 + 48 + 16 = 96 bytes.
                    val len = if (symmetricState.hasKey()) 32 + 16 else 32
                    if (message.size - offset < len) throw NoiseException("invalid message")
                    val rs = try {
                        symmetricState.decryptAndHash(message.copyOfRange(offset, offset + len))
                    } catch (_: NoiseException) {
                        // A failed decryption of the static key surfaces as an authentication
                        // failure, not as a format error.
                        throw NoiseException("authentication failure")
                    }
                    validatePublicKey(rs)
                    remoteStatic = rs
                    offset += len
                }
                "ee" -> mixDH(ephemeralPrivate, remoteEphemeral)
                "es" -> if (initiator) mixDH(ephemeralPrivate, remoteStatic) else mixDH(localStaticPrivate, remoteEphemeral)
                "se" -> if (initiator) mixDH(localStaticPrivate, remoteEphemeral) else mixDH(ephemeralPrivate, remoteStatic)
            }
        }
        val payload = symmetricState.decryptAndHash(message.copyOfRange(offset, message.size))
        step += 1
        return payload
    }

    /**
     * Holds the two directional ciphers plus the final handshake hash.
     */
    class Transport(val send: NoiseCipherState, val receive: NoiseCipherState, val handshakeHash: ByteArray)

    /**
     * Derive the transport ciphers; [extractedNonce] is passed on to the split.
     * The local ephemeral private key is wiped afterwards.
     */
    @Throws(NoiseException::class)
    fun transport(extractedNonce: Boolean = true): Transport {
        if (!isComplete) throw NoiseException("handshake not complete")
        /**
         * The hash is read before split, and both sides end with the same value.
         */
        val hash = symmetricState.handshakeHash()
        val (c1, c2) = symmetricState.split(extractedNonce)
        /**
         * The local ephemeral private key is zeroed here, after the split.
         */
        ephemeralPrivate?.fill(0)
        /**
         * The responder swaps the pair so that its send cipher matches the initiator's receive
         * cipher, and its receive cipher matches the initiator's send.
         */
        return if (initiator) Transport(c1, c2, hash) else Transport(c2, c1, hash)
    }

    companion object {
        const val PROTOCOL_NAME = "Noise_XX_25519_ChaChaPoly_SHA256"

        /**
         * validatePublicKey compares incoming keys byte-for-byte against these entries; a key that
         * equals none of them passes.
         */
        private val lowOrder = listOf(
            ByteArray(32),
            ByteArray(32).also { it[0] = 1 },
            ByteArray(32).also { it[31] = 1 },
            "e0eb7a7c3b41b8ae1656e3faf19fc46ada098deb9c32b1fd866205165f49b800".hexToBytes()!!,
            "5f9c95bca3508c24b1d0b1559c83ef5b04445cc4581c8e86d8224eddd09f1157".hexToBytes()!!,
            ByteArray(32) { 0xFF.toByte() },
            ByteArray(32).also { it.fill(0xFF.toByte()); it[0] = 0xDA.toByte() },
            ByteArray(32).also { it.fill(0xFF.toByte()); it[0] = 0xDB.toByte() },
        )

        /**
         * Reject malformed or known low-order Curve25519 public keys before DH.
         */
        @Throws(NoiseException::class)
        fun validatePublicKey(k: ByteArray) {
            // Both the "e" and "s" reads call this, so each remote key is checked before it
            // reaches mixDH.
            if (k.size != 32 || lowOrder.any { it.contentEquals(k) }) throw NoiseException("invalid public key")
        }
    }
}
