/*
 * Holds a ChaCha20-Poly1305 key and a counter nonce, and advances the counter after each
 * successful seal or open. In extracted-nonce mode the sender's counter travels as a 4-byte
 * prefix. The receiver checks that counter against a bitmap of the 1024 nonces at or below the
 * highest one seen. A nonce is recorded only after authentication succeeds. clear wipes the key
 * bytes and resets the counter.
 */
package com.dalvitor.pyblock.data.mesh

/**
 * Noise cipher state: ChaCha20-Poly1305 via [MeshCrypto] with a sequential
 * nonce. With [extractedNonce] every ciphertext carries its own nonce, and a
 * 1024-nonce sliding replay window lets out-of-order delivery still decrypt.
 */
class NoiseCipherState(
    private var key: ByteArray? = null,
    /** When true, the nonce travels as a 4-byte prefix of each ciphertext. */
    private val extractedNonce: Boolean = false,
) {
    private var nonce: Long = 0L
    /**
     * Bit i of the bitmap (byte i/8, bit i%8) marks nonce highest-i as seen; 1024 bits fill 128
     * bytes.
     */
    private val window = ByteArray((WINDOW + 7) / 8)
    private var highest: Long = 0L

    fun hasKey(): Boolean = key != null

    fun initializeKey(k: ByteArray) {
        key = k
        nonce = 0L
    }

    private fun nonceBytes(n: Long): ByteArray {
        val b = ByteArray(12)
        // The counter goes little-endian into bytes 4..11 of the 12-byte nonce, and bytes 0..3
        // stay zero; for example, 1 sets byte 4 to 1.
        for (i in 0 until 8) b[4 + i] = (n ushr (8 * i)).toByte()
        return b
    }

    @Throws(NoiseException::class)
    fun encrypt(plaintext: ByteArray, ad: ByteArray = ByteArray(0)): ByteArray {
        val k = key ?: throw NoiseException("uninitialized cipher")
        // The cap keeps the counter within the 4-byte prefix used in extracted mode.
        if (nonce > 0xFFFFFFFEL) throw NoiseException("nonce exceeded")
        val ct = MeshCrypto.chachaSeal(k, nonceBytes(nonce), plaintext, ad)
        val n = nonce
        nonce += 1
        // The nonce is prefixed as 4 bytes big-endian; the AD is unchanged.
        return if (extractedNonce) {
            byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()) + ct
        } else {
            ct
        }
    }

    @Throws(NoiseException::class)
    fun decrypt(ciphertext: ByteArray, ad: ByteArray = ByteArray(0)): ByteArray {
        val k = key ?: throw NoiseException("uninitialized cipher")
        if (ciphertext.size < 16) throw NoiseException("invalid ciphertext")
        val slice: ByteArray
        val n: Long
        if (extractedNonce) {
            if (ciphertext.size < 4) throw NoiseException("invalid ciphertext")
            var v = 0L
            for (i in 0 until 4) v = (v shl 8) or (ciphertext[i].toUByte().toLong())
            n = v
            // The replay check runs before decryption, but markSeen runs only after chachaOpen
            // succeeds, so a packet that fails authentication leaves the window unchanged.
            if (!validNonce(n)) throw NoiseException("replay")
            slice = ciphertext.copyOfRange(4, ciphertext.size)
            if (slice.size < 16) throw NoiseException("invalid ciphertext")
        } else {
            n = nonce
            slice = ciphertext
        }
        val pt = try {
            MeshCrypto.chachaOpen(k, nonceBytes(n), slice, ad)
        } catch (e: Exception) {
            throw NoiseException("authentication failure")
        }
        if (extractedNonce) markSeen(n)
        nonce += 1
        return pt
    }

    private fun validNonce(n: Long): Boolean {
        // A nonce too far behind is rejected: with highest 2000, any nonce at or below 976 fails.
        if (highest >= WINDOW && n <= highest - WINDOW) return false
        if (n > highest) return true
        // Here offset is 0..1023; for example, highest 2000 and n 1990 check bit 10, which is byte
        // 1, bit 2.
        val offset = (highest - n).toInt()
        val byte = window[offset / 8].toInt() and 0xFF
        val bit = offset % 8
        return (byte and (1 shl bit)) == 0
    }

    private fun markSeen(n: Long) {
        if (n > highest) {
            val shift = n - highest
            // A jump of 1024 or more clears the bitmap. Otherwise the bits move s places toward
            // older offsets, and the top bits of the byte below carry up. With s=3, the old bit 0
            // becomes bit 3. Going from the top byte down reads each source byte before it is
            // overwritten.
            val s = if (shift >= WINDOW) WINDOW else shift.toInt()
            if (s >= WINDOW) {
                window.fill(0)
            } else {
                for (i in window.indices.reversed()) {
                    val src = i - s / 8
                    val b = if (src >= 0) {
                        var cur = window[src].toInt() and 0xFF
                        cur = (cur shl (s % 8)) and 0xFF
                        if (src > 0 && (s % 8) != 0) {
                            cur = cur or ((window[src - 1].toInt() and 0xFF) ushr (8 - (s % 8)))
                        }
                        cur
                    } else 0
                    window[i] = b.toByte()
                }
            }
            highest = n
            // Bit 0 stands for the new highest nonce itself.
            window[0] = (window[0].toInt() or 1).toByte()
        } else {
            val offset = (highest - n).toInt()
            window[offset / 8] = (window[offset / 8].toInt() or (1 shl (offset % 8))).toByte()
        }
    }

    fun clear() {
        key?.fill(0)
        key = null
        nonce = 0L
    }

    companion object {
        private const val WINDOW = 1024
    }
}
