package com.dalvitor.pyblock.data.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** WIF decoding and the P2PKH address behind it (the wallets' key import and creation). */
class WifTest {
    private val key = "0C28FCA386C7A227600B2FE50B7CAE11EC86D3BF1FBE471BE89827E19D72AA1D"
    private val wifU = "5HueCGU8rMjxEXxiPuD5BDku4MkFqeZyd4dZ1jvhTVqvbTLvyTJ"
    private val wifC = "KwdMAjGmerYanjeui5SHS7JkmpZvVipYvB2LJGU1ZxJwYvP98617"

    @Test fun decodesBothFormsToTheirAddresses() {
        val (k, compressed) = VanityCrypto.decodeWif(wifC)!!
        assertEquals(key.lowercase(), k.joinToString("") { "%02x".format(it) })
        assertTrue(compressed)
        assertEquals(wifC, VanityCrypto.wifCompressed(k))
        assertEquals(wifU, VanityCrypto.wifUncompressed(k))
        assertEquals("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK", VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(k)!!))
        // The stored key must spend the address it is shown with; the uncompressed key's address differs.
        assertEquals(null, VanityCrypto.validatedPubkeyHex(wifU, "1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK"))
        assertTrue(VanityCrypto.validatedPubkeyHex(wifU, "1GAehh7TsJAHuUAeKZcXf5CnwuGuGgyX2S") != null)
    }

    @Test fun importChecksScriptPrefixes() {
        assertTrue(BitcoinCrypto.validateWif(wifC))
        assertEquals("p2pkh", BitcoinCrypto.scriptKind(wifC))
        assertEquals("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK", BitcoinCrypto.wifToAddress(wifC))
        assertEquals("p2wpkh", BitcoinCrypto.scriptKind("p2wpkh:$wifC"))
        assertEquals("bc1qmy63mjadtw8nhzl69ukdepwzsyvv4yex5qlmkd", BitcoinCrypto.wifToAddress("p2wpkh:$wifC"))
        assertEquals("3D9iyFHi1Zs9KoyynUfrL82rGhJfYTfSG4", BitcoinCrypto.wifToAddress("p2wpkh-p2sh:$wifC"))
        // A segwit output needs a compressed key; an unknown prefix is no key at all.
        assertFalse(BitcoinCrypto.validateWif("p2wpkh:$wifU"))
        assertFalse(BitcoinCrypto.validateWif("p2tr:$wifC"))
    }

    @Test fun rejectsBadChecksumAndTestnetKey() {
        assertNull(VanityCrypto.decodeWif(wifC.dropLast(1) + if (wifC.last() == '7') '8' else '7'))
        // The same key in testnet form (version 0xEF).
        assertNull(VanityCrypto.decodeWif(VanityCrypto.base58CheckEncode(
            byteArrayOf(0xEF.toByte()) + VanityCrypto.decodeWif(wifC)!!.first + byteArrayOf(1))))
    }
}
