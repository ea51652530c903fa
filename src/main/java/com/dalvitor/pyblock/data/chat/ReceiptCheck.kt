package com.dalvitor.pyblock.data.chat

/**
 * Pure logic behind a receipt card. A card never asserts; it shows what the wallet has
 * seen. Received = wallet txs with a positive net amount for the txid. No seen tx ⇒ a claim.
 */
object ReceiptCheck {
    sealed class Card {
        data class Sent(val amountSats: Long?) : Card()
        data class Received(val sats: Long, val confirmed: Boolean, val height: Int?) : Card()
        object Claimed : Card()
    }

    data class Seen(val netSats: Long, val confirmed: Boolean, val height: Int?)

    /** Key records by lowercase txid. */
    fun index(records: List<Pair<String, Seen>>): Map<String, List<Seen>> =
        records.groupBy({ it.first.lowercase() }) { it.second }

    fun card(
        mine: Boolean,
        txid: String,
        claimedSats: Long?,
        seen: Map<String, List<Seen>>,
    ): Card {
        // A null, zero or negative claimed amount becomes null.
        if (mine) return Card.Sent(claimedSats?.takeIf { it > 0 })
        // A malformed txid is never looked up, so it always shows as a claim.
        if (!isTxid(txid)) return Card.Claimed
        val hits = seen[txid.lowercase()].orEmpty().filter { it.netSats > 0 }
        if (hits.isEmpty()) return Card.Claimed
        // Every hit is positive, so this sum only grows. It clamps at Long.MAX_VALUE instead of
        // wrapping negative.
        val total = hits.fold(0L) { acc, s ->
            if (Long.MAX_VALUE - acc < s.netSats) Long.MAX_VALUE else acc + s.netSats
        }
        val confirmed = hits.any { it.confirmed }
        // The height comes from the first confirmed hit in list order. It is null when no hit is
        // confirmed.
        return Card.Received(total, confirmed, hits.firstOrNull { it.confirmed }?.height)
    }

    fun isTxid(s: String) = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
