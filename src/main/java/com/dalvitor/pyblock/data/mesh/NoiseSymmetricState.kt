package com.dalvitor.pyblock.data.mesh

/**
 * The Noise SymmetricState: transcript hash `h`, chaining key `ck`, and
 * handshake-message mechanics.
 *
 * Only the primitives a pattern needs are supported: DH [mixKey]s,
 * handshake payloads ([encryptAndHash]/[decryptAndHash]), and the
 * [split] into the transport keypair.
 */
internal class NoiseSymmetricState(protocolName: String) {
    /** Chaining key; mixes shared secrets as the handshake runs. */
    private var chainingKey: ByteArray

    /** Transcript hash `h` — the handshake hash an app channel-binds
        to. Mutable `var`: [mixHash] re-assigns it (`h = Hash(h || data)`). */
    private var transcriptHash: ByteArray

    /** The current handshake payload cipher. */
    private val cipher = NoiseCipherState()

    init {
        val name = protocolName.toByteArray(Charsets.US_ASCII)
        // A protocol name of up to 32 bytes is zero-padded to 32 bytes;
        // a longer one is hashed to 32 bytes.
        transcriptHash = if (name.size <= 32) name.copyOf(32) else
            MeshCrypto.sha256(name)
        // A copy, not the same array: split zeroes chainingKey in place, and a shared array would
        // also zero the hash if no mixKey had run.
        chainingKey = transcriptHash.copyOf()
    }

    /** `HKDF(ck, ikm, n)`: with `temp = HMAC(ck, ikm)`, output `i` is
        `HMAC(temp, output(i-1) || i)` for `i` in `1..n`, starting from
        an empty output; [outputs] is `n` (≤ 2 here). */
    private fun hkdf(ikm: ByteArray, outputs: Int): List<ByteArray> {
        val tempKey = MeshCrypto.hmacSha256(chainingKey, ikm)
        val result = ArrayList<ByteArray>(outputs)
        var previous = ByteArray(0)
        for (i in 1..outputs) {
            // The output counter is one byte. Example for n = 2: output 1 = HMAC(temp, 0x01),
            // output 2 = HMAC(temp, output1 || 0x02).
            previous = MeshCrypto.hmacSha256(tempKey, previous + byteArrayOf(i.toByte()))
            result.add(previous)
        }
        return result
    }

    /** Mix a DH result into `ck` and re-key the handshake cipher. */
    fun mixKey(ikm: ByteArray) {
        // The first output replaces ck; the second keys the handshake cipher.
        val (newCk, tempK) = hkdf(ikm, 2)
        chainingKey = newCk
        cipher.initializeKey(tempK)
    }

    /** `h = Hash(h || data)`; the transcript that key confirmation and
        the final handshake hash depend on. */
    fun mixHash(data: ByteArray) {
        transcriptHash = MeshCrypto.sha256(transcriptHash, data)
    }

    /** True once a DH mix has keyed the handshake cipher, so
        [encryptAndHash] should actually AEAD-seal rather than pass the
        plaintext through. */
    fun hasKey(): Boolean = cipher.hasKey()

    /** Final `h`, exposed to the application for channel binding. */
    fun handshakeHash(): ByteArray = transcriptHash.copyOf()

    /**
     * Encrypt [pt] under the handshake cipher if keyed, else pass it
     * through; either way [mixHash] the result into the transcript.
     * This mirrors Noise EncryptAndHash.
     */
    fun encryptAndHash(pt: ByteArray): ByteArray {
        // The current h is the AEAD associated data, binding the payload to the transcript; the
        // ciphertext, not the plaintext, is then hashed in.
        val ct = if (cipher.hasKey()) cipher.encrypt(pt, transcriptHash) else pt
        mixHash(ct)
        return ct
    }

    /** Inverse of [encryptAndHash]: decrypt-or-passthrough then
        [mixHash]. */
    fun decryptAndHash(ct: ByteArray): ByteArray {
        val pt: ByteArray
        if (cipher.hasKey()) {
            // Decrypts with the same h the sender used, before mixing; if decryption throws, h
            // stays unchanged.
            pt = cipher.decrypt(ct, transcriptHash)
            mixHash(ct)
        } else {
            pt = ct
            mixHash(ct)
        }
        return pt
    }

    /**
     * Split the final chaining key into the two transport ciphers:
     * `first` (initiator→responder) and `second` (responder→initiator).
     * [extractedNonce] selects the transport wire format (see
     * [NoiseCipherState]). After splitting, the chaining key is zeroised,
     * the transcript hash reset and the handshake cipher cleared.
     */
    fun split(extractedNonce: Boolean): Pair<NoiseCipherState, NoiseCipherState> {
        // An empty input key material, as Noise Split uses.
        val (k1, k2) = hkdf(ByteArray(0), 2)
        chainingKey.fill(0)
        // After this, handshakeHash returns zeros, so a caller must read it before split.
        transcriptHash = ByteArray(32)
        cipher.clear()
        return NoiseCipherState(k1, extractedNonce) to NoiseCipherState(k2, extractedNonce)
    }
}
