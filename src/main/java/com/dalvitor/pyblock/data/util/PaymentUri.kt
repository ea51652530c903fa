package com.dalvitor.pyblock.data.util

import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.wallet.SendMath

/**
 * Payment request URIs (BIP-21 `bitcoin:` and the `blake2b:` twin) and payment receipts
 * (`pyblock:paid?`), as chat, scan and paste read them. The chain rules live in [ChainTags].
 */
object PaymentUri {

    /**
     * A request read from text, or null when it is none: not a `bitcoin:`/`blake2b:` URI, no
     * address, or a `req-` parameter this wallet doesn't know (BIP-21 says to refuse those).
     */
    fun parse(text: String): PaymentRequest? {
        val req = ChainTags.parseRequest(text) ?: return null
        val t = text.trim()
        val q = t.indexOf('?')
        val params = if (q >= 0) ChainTags.query(t.substring(q + 1)) else emptyList()
        if (params.any { it.first.startsWith("req-") }) return null
        val label = params.filter { it.first == "label" }.singleOrNull()?.second
        return PaymentRequest(req.chain, req.address, req.sats, label)
    }

    /** A receipt this wallet shows, or null: not a receipt, malformed, or another chain's. */
    fun parseReceipt(text: String): PaymentReceipt? {
        val rx = ChainTags.parseReceipt(text) ?: return null
        if (!ChainTags.receiptShown(rx.chain)) return null
        val params = ChainTags.query(text.trim().removePrefix("pyblock:paid?"))
        val amount = params.filter { it.first == "amount" }.singleOrNull()?.second?.toLongOrNull()?.takeIf { it > 0 }
        return PaymentReceipt(rx.chain, rx.txid, amount)
    }

    /** Sats in a decimal BTC amount ("0.001" → 100000); null when it isn't a clean amount. */
    fun btcToSats(btc: String): Long? = SendMath.parse(btc, SendMath.Unit.BTC)
}

/** A payment request: where to pay, how much ([amountSats], 0 when not given) and its label. */
data class PaymentRequest(
    val chain: String,
    val address: String,
    val amountSats: Long,
    val label: String?,
) {
    /** What chat does with this request: pay, ask first, or refuse. */
    fun chatDecision(): ChainTags.Decision = ChainTags.requestDecision(chain, where = ChainTags.Where.CHAT)

    /** What a scan or paste does with this request. */
    fun scanDecision(): ChainTags.Decision = ChainTags.requestDecision(chain, where = ChainTags.Where.SCAN)
}

/** A payment receipt: the transaction and the amount claimed in sats, if any. */
data class PaymentReceipt(
    val chain: String,
    val txid: String,
    val amountSats: Long?,
)
