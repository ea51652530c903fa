/*
 * Checks PaymentCode against fixed vectors for two parties built from 64-byte seeds, with alice
 * paying and bob receiving. It covers the encoded codes and notification addresses, and matching
 * per-index addresses from the paying and the receiving side. It also covers the blinded
 * notification payload and the identity-key round trip.
 */
package com.dalvitor.pyblock.data.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** BIP47 against the test vectors of the BIP (Alice pays Bob). */
class PaymentCodeTest {
    /**
     * Hex to bytes, two characters per byte.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private val alice = PaymentCode.fromSeed(hex("64dca76abc9c6f0cf3d212d248c380c4622c8f93b2c425ec6a5567fd5db57e10" +
        "d3e6f94a2f6af4ac2edb8998072aad92098db73558c323777abf5bd1082d970a"))
    private val bob = PaymentCode.fromSeed(hex("87eaaac5a539ab028df44d9110defbef3797ddb805ca309f61a69ff96dbaa7ab" +
        "5b24038cf029edec5235d933110f0aea8aeecf939ed14fc20730bba71e4b1110"))
    private val aliceCode = "PM8TJTLJbPRGxSbc8EJi42Wrr6QbNSaSSVJ5Y3E4pbCYiTHUskHg13935Ubb7q8tx9GVbh2UuRnBc3WSyJHhUrw8KhprKnn9eDznYGieTzFcwQRya4GA"
    private val bobCode = "PM8TJS2JxQ5ztXUpBBRnpTbcUXbUHy2T1abfrb3KkAAtMEGNbey4oumH7Hc578WgQJhPjBxteQ5GHHToTYHE3A1w6p7tU6KSoFmWBVbFGjKPisZDbP97"

    @Test fun codesAndNotificationAddresses() {
        assertEquals(aliceCode, PaymentCode.encode(alice))
        assertEquals(bobCode, PaymentCode.encode(bob))
        assertEquals("1JDdmqFLhpzcUwPeinhJbUPw4Co3aWLyzW", PaymentCode.notificationAddress(aliceCode))
        assertEquals("1ChvUUvht2hUQufHBXF8NgLhW8SwE2ecGV", PaymentCode.notificationAddress(bobCode))
    }

    @Test fun bothSidesDeriveTheSameAddresses() {
        val expected = listOf("141fi7TY3h936vRUKh1qfUZr8rSBuYbVBK", "12u3Uued2fuko2nY4SoSFGCoGLCBUGPkk6",
            "1FsBVhT5dQutGwaPePTYMe5qvYqqjxyftc")
        // For each index i, the address alice derives to pay bobCode must equal the P2PKH address
        // of the compressed public key of the private key bob derives from aliceCode at the same
        // i. Both sides thus agree on the address without exchanging it.
        expected.forEachIndexed { i, addr ->
            assertEquals(addr, PaymentCode.sendAddress(alice, bobCode, i))
            val key = PaymentCode.receiveKey(bob, aliceCode, i)!!
            assertEquals(addr, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        }
    }

    @Test fun notificationPayloadIsBlinded() {
        // Takes alice, the receiver's code and two byte inputs, and must return exactly the bytes
        // shown; the !! fails the test on null.
        val payload = PaymentCode.blindedPayload(alice, bobCode,
            hex("1b7a10f45118e2519a8dd46ef81591c1ae501d082b6610fdda3de7a3c932880d"),
            hex("86f411ab1c8e70ae8a0795ab7a6757aea6e4d5ae1826fc7b8f00c597d500609c01000000"))!!
        assertEquals("010002063e4eb95e62791b06c50e1a3a942e1ecaaa9afbbeb324d16ae6821e091611fa96c0cf048f607f" +
            "e51a0327f5e2528979311c78cb2de0d682c61e1180fc3d543b00000000000000000000000000",
            payload.joinToString("") { "%02x".format(it) })
    }

    @Test fun identityKeyRestoresTheSameCodeAndBadInputIsRefused() {
        // An identity key exported from alice parses back to a source that encodes to the same
        // code, while a payment code string is not accepted as an identity key.
        assertEquals(aliceCode, PaymentCode.encode(PaymentCode.parseIdentityKey(PaymentCode.identityKeyOf(alice))!!))
        assertNull(PaymentCode.parseIdentityKey(aliceCode))
        // One character changed: the checksum fails, though the shape still looks right.
        val typo = aliceCode.replaceRange(20, 21, if (aliceCode[20] == 'a') "b" else "a")
        assertEquals(true, PaymentCode.looksLikePaymentCode(typo))
        assertFalse(PaymentCode.isCode(typo))
    }
}
