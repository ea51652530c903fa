/*
 * Checks Nip44 conversation-key derivation, encryption with a fixed nonce, decryption, refusal of
 * altered or empty input, and the padded-length rule, all against fixed expected values. Keys are
 * 64-character hex strings turned into bytes by hex. Peer public keys come from DmRatchet.keyPair,
 * so both directions can be derived from two small secrets.
 */
package com.dalvitor.pyblock.data.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** NIP-44 v2 against the spec's published test vectors. */
class Nip44Test {
    /**
     * Parses an even-length hex string two characters per byte; hexOf is its inverse, with
     * lower-case output.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private fun hexOf(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun xOnly(sk: String) = DmRatchet.keyPair(hex(sk)).pk

    @Test fun conversationKeyMatchesVectorsAndIsSymmetric() {
        assertEquals(
            "3dfef0ce2a4d80a25e7a328accf73448ef67096f65f79588e358d9a0eb9013f1",
            hexOf(Nip44.deriveConversationKey(
                hex("315e59ff51cb9209768cf7da80791ddcaae56ac9775eb25b6dee1234bc5d2268"),
                "c2f9d9948dc8c7c38321e4b85c8558872eafa0641cd269db76848a6073e69133")!!),
        )
        val one = "0".repeat(63) + "1"; val two = "0".repeat(63) + "2"
        val ck = "c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d"
        // Secrets 1 and 2 derive the same key from either side, which is the symmetry both ends of
        // a conversation rely on.
        assertEquals(ck, hexOf(Nip44.deriveConversationKey(hex(one), xOnly(two))!!))
        assertEquals(ck, hexOf(Nip44.deriveConversationKey(hex(two), xOnly(one))!!))
        // Not a point on the curve.
        assertNull(Nip44.deriveConversationKey(hex(one), "ff".repeat(32)))
    }

    @Test fun encryptDecryptVectors() {
        val ck = hex("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d")
        val vectors = listOf(
            Triple("0".repeat(63) + "1", "a",
                "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"),
            Triple("f00000000000000000000000000000f00000000000000000000000000000000f", "🍕🫃",
                "AvAAAAAAAAAAAAAAAAAAAPAAAAAAAAAAAAAAAAAAAAAPSKSK6is9ngkX2+cSq85Th16oRTISAOfhStnixqZziKMDvB0QQzgFZdjLTPicCJaV8nDITO+QfaQ61+KbWQIOO2Yj"),
        )
        for ((nonce, plain, payload) in vectors) {
            // The nonce is passed in, so encryption is deterministic and the payload must match
            // exactly; decryption must then give back the text.
            assertEquals(payload, Nip44.encrypt(plain, ck, hex(nonce)))
            assertEquals(plain, Nip44.decrypt(payload, ck))
        }
    }

    @Test fun rejectsTamperedUnknownVersionAndEmpty() {
        val ck = hex("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d")
        val good = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"
        // One ciphertext character changed: the MAC no longer matches.
        assertNull(Nip44.decrypt(good.replaceRange(60, 61, if (good[60] == 'A') "B" else "A"), ck))
        // A payload whose first character is replaced by '#' is refused; an empty plaintext cannot
        // be encrypted, so encrypt returns null.
        assertNull(Nip44.decrypt("#" + good.drop(1), ck))
        assertNull(Nip44.encrypt("", ck, ByteArray(32)))
    }

    @Test fun paddedLengthsFollowTheSpec() {
        // Lengths up to 32 pad to 32, and up to 256 they round up to a multiple of 32 (100 to 128,
        // 200 to 224). Above that the step grows: 64 up to 512 (400 to 448), then 128 up to 1024
        // (515 to 640, 900 to 1024).
        val cases = mapOf(16 to 32, 32 to 32, 33 to 64, 65 to 96, 100 to 128, 200 to 224, 320 to 320,
            383 to 384, 400 to 448, 515 to 640, 900 to 1024, 65536 to 65536)
        for ((len, padded) in cases) assertEquals("len $len", padded, Nip44.calcPaddedLen(len))
    }
}
