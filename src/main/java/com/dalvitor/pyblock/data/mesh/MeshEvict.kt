package com.dalvitor.pyblock.data.mesh

object MeshEvict {
    // ── admission caps ──────────────────────────────────────────────────
    const val ROOM_LIVE = 1_000

    /** Replay-dedup memory before its trim runs. */
    const val DEDUP_COUNT = 1_000

    const val DEDUP_AGE_MS = 5 * 60_000L

    /** Settled records are kept this long after settlement (see [txKeep]). */
    const val TX_SETTLED_KEEP_MS = 60L * 60_000L

    /** Unsettled records kept with no settlement (see [txKeep]). */
    const val TX_TTL_MS = 7L * 24 * 60 * 60_000L

    const val FRAGMENT_ASSEMBLIES = 128

    const val FRAGMENT_ASSEMBLIES_PER_LINK = 64

    const val FRAGMENT_LIFETIME_MS = 30L * 1_000

    const val PENDING_PER_PEER = 64

    const val TX_PER_PEER_HOUR = 10

    /** Default capacity of the transmit queue (see [txAdmit]). */
    const val TX_QUEUE = 50

    // ── bounded replay / fragment / spool memories ──────────────────────

    const val DEDUP_TRIM_TO = 750

    const val WAITING_RELAYS = 512
    const val SPOOL_PACKETS = 512
    const val SPOOL_BYTES = 256 * 1024
    const val SPOOL_WINDOW_MS = 60L * 1_000

    const val DEFERRED_PER_PEER = 4
    const val DEFERRED_PACKET_BYTES = 64 * 1024
    const val DEFERRED_TOTAL_BYTES = 256 * 1024

    const val NOTIFY_QUEUE_FRAMES = 128
    const val LINK_QUEUE_BYTES = 1_000_000
    const val RAW_FRAMES = 256
    const val FLOOD_SENDERS = 4_096

    /**
     * Number of entries to drop from the front (oldest first) so that the rest
     * fits within [maxBytes] and [maxCount]. At least one entry is always kept.
     */
    fun dropOldest(sizes: List<Int>, maxBytes: Long, maxCount: Int): Int {
        var total = 0L
        // Summed as Long so that many large sizes cannot overflow Int.
        for (size in sizes) total += size.toLong()
        var remaining = sizes.size
        var dropped = 0
        // Always keeps the last entry, even if it alone exceeds maxBytes. Example: sizes [100,
        // 200, 300], maxBytes 400, maxCount 10 gives total 600, then 500, then 300, so it returns
        // 2.
        while (remaining > 1 && (total > maxBytes || remaining > maxCount)) {
            total -= sizes[dropped].toLong()
            dropped++
            remaining--
        }
        return dropped
    }

    /**
     * Admission for a full queue: evict the oldest settled item, else the oldest
     * unsettled unprotected one, else refuse.
     */
    fun txAdmit(items: List<TxSlot>, cap: Int = TX_QUEUE): Admit {
        if (items.size < cap) return Admit.Room
        fun oldest(match: (TxSlot) -> Boolean): Int? {
            var best: Int? = null
            for (i in 0 until items.size) {
                // Strict < means that on equal timestamps the lower index wins.
                if (match(items[i]) && (best == null || items[i].at < items[best].at)) best = i
            }
            return best
        }
        // Settled items go first. Protected unsettled items are never chosen, so a queue where
        // every item is protected and unsettled refuses.
        val victim = oldest { it.settled }
            ?: oldest { !it.settled && !it.protected }
            ?: return Admit.Refuse
        return Admit.Evict(victim)
    }

    /**
     * A settled record's age counts from settledAt, an unsettled one's from at. Reaching the limit
     * exactly means the record is dropped.
     */
    fun txKeep(at: Long, settledAt: Long?, now: Long): Boolean =
        if (settledAt != null) now - settledAt < TX_SETTLED_KEEP_MS else now - at < TX_TTL_MS

    sealed class Admit {
        data class Evict(val index: Int) : Admit()

        object Refuse : Admit()

        object Room : Admit()
    }

    data class TxSlot(
        val at: Long,
        val `protected`: Boolean,
        val settled: Boolean,
    )
}
