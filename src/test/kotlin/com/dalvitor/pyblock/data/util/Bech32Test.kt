/*
 * Checks Bech32 against published vectors. decodeWords must report the right checksum variant and
 * must refuse each malformed string. decodeSegwit must tie the witness version to the variant and
 * reject the wrong network or program length. NIP-19 keys must round-trip through encode and
 * decode. hex turns a hex string into bytes for comparing programs and keys.
 */
package com.dalvitor.pyblock.data.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** BIP-173 / BIP-350 / NIP-19 published vectors. */
class Bech32Test {
    /**
     * Reads two hex digits per byte; it does not check its input.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    @Test
    fun validChecksumsOfBothVariants() {
        // The same vector is valid in all upper case and all lower case, and an 83-character
        // prefix is still accepted.
        for (s in listOf("A12UEL5L", "a12uel5l",
            "an83characterlonghumanreadablepartthatcontainsthenumber1andtheexcludedcharactersbio1tt5tgs")) {
            // The message names the failing vector; ?.variant is null when decoding fails, so the
            // assert fails instead of throwing.
            assertEquals(s, Bech32.Variant.BECH32, Bech32.decodeWords(s)?.variant)
        }
        for (s in listOf("A1LQFN3A", "abcdef1l7aum6echk45nj3s0wdvt2fg8x9yrzpqzd3ryx",
            "?1v759aa")) {
            assertEquals(s, Bech32.Variant.BECH32M, Bech32.decodeWords(s)?.variant)
        }
    }

    @Test
    fun malformedStringsAreRefused() {
        // Each string must decode to null; the note beside it gives the rule it breaks.
        for (s in listOf(
            "\u00201nwldj5",      // hrp character out of range
            "pzry9x0s0muk",       // no separator
            "1pzry9x0s0muk",      // empty hrp
            "x1b4n0q5v",          // invalid data character
            "li1dgmt3",           // checksum too short
            "A1G7SGD8",           // checksum computed with upper-case hrp
            "A12uEL5L",           // mixed case
            "a12uel5m",           // checksum off by one character
            "an84characterslonghumanreadablepartthatcontainsthenumber1andtheexcludedcharactersbio1569pvx", // > 90
        )) assertNull(s, Bech32.decodeWords(s))
    }

    @Test
    fun segwitAddresses() {
        // decodeSegwit is given the expected prefix and takes an upper-case address.
        val v0 = Bech32.decodeSegwit("bc", "BC1QW508D6QEJXTDG4Y5R3ZARVARY0C5XW7KV8F3T4")!!
        assertEquals(0, v0.version)
        assertArrayEquals(hex("751e76e8199196d454941c45d1b3a323f1433bd6"), v0.program)
        val taproot = "bc1p0xlxvlhemja6c4dqv22uapctqupfhlxm9h8z3k2e72q4k9hcz7vqzk5jj0"
        val v1 = Bech32.decodeSegwit("bc", taproot)!!
        assertEquals(1, v1.version)
        // Encoding the decoded program rebuilds the exact lower-case string.
        assertEquals(taproot, Bech32.encodeSegwit("bc", 1, v1.program))
        // Regroups the 8-bit program into 5-bit words with padding, so the wrong-variant strings
        // below can be built by hand.
        val words = Bech32.convertBits(v0.program, 8, 5, true)!!
        for (bad in listOf(
            Bech32.encodeWords("bc", byteArrayOf(0) + words, Bech32.Variant.BECH32M), // v0 needs bech32
            Bech32.encodeWords("bc", byteArrayOf(1) + words, Bech32.Variant.BECH32),  // v1+ needs bech32m
            Bech32.encodeSegwit("tb", 0, v0.program),                                 // another network
            "BC130XLXVLHEMJA6C4DQV22UAPCTQUPFHLXM9H8Z3K2E72Q4K9HCZ7VQ7ZWS8R",           // witness version 17
            "bc1pw5dgrnzv",                                                             // program of 1 byte
            "BC1QR508D6QEJXTDG4Y5R3ZARVARYV98GJ9P",                                     // v0 program of 16 bytes
        )) assertNull(bad, Bech32.decodeSegwit("bc", bad))
    }

    @Test
    fun nip19KeysRoundTrip() {
        val npub = "npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg"
        val pk = hex("7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e")
        // decode gives the prefix and the data turned back into 8-bit bytes.
        val (hrp, data) = Bech32.decode(npub)!!
        assertEquals("npub", hrp)
        assertArrayEquals(pk, data)
        assertEquals(npub, Bech32.encode("npub", pk))
        assertEquals("nsec1vl029mgpspedva04g90vltkh6fvh240zqtv9k0t9af8935ke9laqsnlfe5",
            Bech32.encode("nsec", hex("67dea2ed018072d675f5415ecfaed7d2597555e202d85b3d65ea4e58d2d92ffa")))
        // A bech32m string is no NIP-19 entity.
        assertNotNull(Bech32.decodeWords("A1LQFN3A"))
        // decodeWords accepted the same string, so the refusal here comes from the variant, not
        // from a bad checksum.
        assertNull(Bech32.decode("A1LQFN3A"))
    }
}
