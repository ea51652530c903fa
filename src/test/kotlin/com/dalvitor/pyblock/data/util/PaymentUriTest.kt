/*
 * Checks PaymentUri: parsing bitcoin: URIs into PaymentRequest and the chat and scan decisions
 * drawn from them, parsing pyblock:paid receipts into PaymentReceipt, and converting BTC amounts
 * to sats.
 */
package com.dalvitor.pyblock.data.util

import com.dalvitor.pyblock.data.chain.ChainTags.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PaymentUriTest {
    /**
     * 64 hex characters, the length of a txid.
     */
    private val txid = "ab".repeat(32)

    @Test
    fun requestCarriesAddressAmountLabelAndChainDecisions() {
        // The spaces around it are trimmed, 0.0015 BTC × 100,000,000 gives 150,000 sats, and %20
        // becomes a space in the label.
        val r = PaymentUri.parse(" bitcoin:bc1qexample?amount=0.0015&label=Shop%20One&c=btc ")!!
        assertEquals(PaymentRequest("btc", "bc1qexample", 150_000L, "Shop One"), r)
        assertEquals(Decision.PAY, r.chatDecision())
        // Untagged: asked about in chat, paid on scan; no amount reads as 0.
        val untagged = PaymentUri.parse("BITCOIN:bc1qexample")!!
        assertEquals(0L, untagged.amountSats)
        assertEquals(Decision.ASK, untagged.chatDecision())
        assertEquals(Decision.PAY, untagged.scanDecision())
        // A request tagged for another chain is refused by both decisions.
        val foreign = PaymentUri.parse("blake2b:b2example?amount=1&c=b2b")!!
        assertEquals(Decision.REFUSE, foreign.chatDecision())
        assertEquals(Decision.REFUSE, foreign.scanDecision())
    }

    @Test
    fun malformedRequestsAreNone() {
        for (s in listOf(
            "bitcoin:",                              // no address
            "bitcoin:?amount=1",                     // no address
            "bitcoin:bc1qexample?req-pop=https://x", // a required parameter we don't know
            "send to bitcoin:bc1qexample",           // not a URI
            "pyblock:paid?txid=$txid",               // a receipt
        )) assertNull(s, PaymentUri.parse(s))
    }

    @Test
    fun receiptsOfThisChainOnly() {
        // The upper-case txid is stored in lower case; from is left out of the result.
        assertEquals(PaymentReceipt("btc", txid, 5000L),
            PaymentUri.parseReceipt("pyblock:paid?txid=${txid.uppercase()}&amount=5000&from=PM8T&c=btc"))
        // Without c the chain reads "unknown", and without amount the amount is null.
        assertEquals(PaymentReceipt("unknown", txid, null), PaymentUri.parseReceipt("pyblock:paid?txid=$txid"))
        assertNull(PaymentUri.parseReceipt("pyblock:paid?txid=$txid&c=b2b"))
        // A txid shorter than 64 hex characters is refused.
        assertNull(PaymentUri.parseReceipt("pyblock:paid?txid=abc"))
        assertNull(PaymentUri.parseReceipt("bitcoin:bc1qexample"))
    }

    @Test
    fun btcAmountsToSats() {
        assertEquals(100_000L, PaymentUri.btcToSats("0.001"))
        // A comma is read as the decimal point: 1.5 BTC gives 150,000,000 sats.
        assertEquals(150_000_000L, PaymentUri.btcToSats("1,5"))
        // Nine decimal places would be finer than one sat, so the result is null.
        assertNull(PaymentUri.btcToSats("0.123456789"))
        assertNull(PaymentUri.btcToSats("-1"))
        assertNull(PaymentUri.btcToSats("one"))
    }
}
