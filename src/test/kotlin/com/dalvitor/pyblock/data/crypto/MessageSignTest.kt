package com.dalvitor.pyblock.data.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Bitcoin signed messages: our signatures match other signers' and verify; tampering fails. */
class MessageSignTest {
    private val wif = "KwdMAjGmerYanjeui5SHS7JkmpZvVipYvB2LJGU1ZxJwYvP98617"
    private val msg = "Security says hello"
    // Made by another implementation (bitcoinjs-message) for the same key and text.
    private val p2pkhSig = "H0Su4tBp3lCBzL8sQO7Vx7e/V6UOfcpshdV7SYRibwSXVSP0/R2PdtZKPicFirjyFh/mZwFgxxl4SUVpAkpIzAA="
    private val p2wpkhSig = "J0Su4tBp3lCBzL8sQO7Vx7e/V6UOfcpshdV7SYRibwSXVSP0/R2PdtZKPicFirjyFh/mZwFgxxl4SUVpAkpIzAA="

    @Test fun signsAndVerifies() {
        assertEquals(p2pkhSig, MessageSign.sign(msg, wif))
        assertTrue(MessageSign.verify("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK", msg, p2pkhSig))
        // A BIP137 segwit signature verifies against the key's bc1 address.
        assertTrue(MessageSign.verify("bc1qmy63mjadtw8nhzl69ukdepwzsyvv4yex5qlmkd", msg, p2wpkhSig))
        assertNull(MessageSign.sign(msg, "not a key"))
    }

    @Test fun tamperedMessageOrOtherAddressFails() {
        assertFalse(MessageSign.verify("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK", "$msg!", p2pkhSig))
        assertFalse(MessageSign.verify("1GAehh7TsJAHuUAeKZcXf5CnwuGuGgyX2S", msg, p2pkhSig))
        assertFalse(MessageSign.verify("1LoVGDgRs9hTfTNJNuXKSpywcbdvwRXpmK", msg, "garbage"))
    }
}
