package com.dalvitor.pyblock.data.nostr

/**
 * Which DM bubbles offer payment confirmation. A peer's Paid bubble is
 * acted on only when it matches an invoice we issued to that peer.
 */
object LnPaidRules {
    /** A lightning invoice we issued to a peer. */
    data class Issued(val peer: String, val sats: Long, val hash: String, val at: Long)

    /**
     * A null issued invoice never validates. Peer and amount must match exactly; only the hash
     * ignores case.
     */
    fun valid(issued: Issued?, peer: String, sats: Long, hash: String): Boolean =
        issued != null && issued.peer == peer && issued.sats == sats &&
            issued.hash.equals(hash, ignoreCase = true)

    /**
     * Bubble routing: own receipts are MINE; peer Paid bubbles are acted
     * on only against a matching issued invoice.
     */
    enum class Paid { MINE, RECEIVED, SAYS_PAID, NOT_OURS }

    fun state(
        mine: Boolean,
        id: String,
        peer: String,
        sats: Long,
        hash: String,
        issued: Map<String, Issued>,
        received: Set<String>,
    ): Paid = when {
        // Order matters: a received id whose bubble doesn't match its invoice is still NOT_OURS.
        mine -> Paid.MINE
        !valid(issued[id], peer, sats, hash) -> Paid.NOT_OURS
        id in received -> Paid.RECEIVED
        else -> Paid.SAYS_PAID
    }
}
