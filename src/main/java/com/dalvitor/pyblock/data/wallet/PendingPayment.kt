package com.dalvitor.pyblock.data.wallet

/**
 * One-shot "send to this address" request: set once, then handed out a single time by consume().
 */
object PendingPayment {
    data class Request(val address: String, val amountSats: Long?, val peer: String? = null,
        val amountText: String? = null, val startAtReview: Boolean = false)

    @Volatile private var pending: Request? = null

    /**
     * A second set before consume replaces the earlier request.
     */
    fun set(address: String, amountSats: Long?, peer: String? = null,
        amountText: String? = null, startAtReview: Boolean = false) { pending = Request(address, amountSats, peer, amountText, startAtReview) }

    /** Returns the request and clears it, or null if none is waiting. */
    fun consume(): Request? = pending.also { pending = null }
}
