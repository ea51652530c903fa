package com.dalvitor.pyblock.data.nostr

/**
 * Pure durability/retention policy for the conversation store, kept free of
 * side effects so the rules can be unit-tested.
 */
object ConversationRules {

    /**
     * Max peer threads not known to the user that may sit in the live store
     * at once.
     */
    const val MAX_UNKNOWN_PEERS = 50

    /** A reaction is 1..8 code points on a single line. */
    fun reactionOk(e: String): Boolean =
        e.isNotEmpty() && e.codePointCount(0, e.length) <= 8 && e.none { it == '\n' || it == '\r' }

    /**
     * Known peer = the user themselves messaged them, OR explicitly
     * endorsed them ([savedContact]).
     */
    fun isKnown(
        peer: String,
        list: List<DMMessage>?,
        savedContact: (String) -> Boolean,
    ): Boolean {
        // A null list counts as having no messages. The peer can still be known through
        // savedContact.
        val msgs = list.orEmpty()
        if (msgs.any { it.mine }) return true
        if (savedContact(peer)) return true
        return false
    }

    /**
     * Drop the unknown peers past [max] whose latest message is oldest
     * (a thread with no messages counts as time 0). Known peers are never capped.
     */
    fun capUnknown(
        conv: Map<String, List<DMMessage>>,
        isKnown: (String, List<DMMessage>) -> Boolean,
        max: Int = MAX_UNKNOWN_PEERS,
    ): Map<String, List<DMMessage>> {
        val unknown = conv.filter { (k, v) -> !isKnown(k, v) }
        if (unknown.size <= max) return conv
        // For example, with 53 unknown threads and max 50, the 3 threads whose last list entry has
        // the lowest createdAt are dropped. The sort is stable, so ties keep the map's order.
        val drop = unknown.entries
            .sortedBy { it.value.lastOrNull()?.createdAt ?: 0L }
            .take(unknown.size - max)
            .map { it.key }
            .toSet()
        return conv.filterKeys { it !in drop }
    }

    /**
     * Total message budget across all peers. Exceeding it drops the oldest
     * MESSAGES (not peers).
     */
    const val ARCHIVE_TOTAL = 20_000

    /**
     * The durable-archive retention policy: per-peer cap + a global budget
     * that drops the oldest messages of unprotected threads first and of
     * `protect`ed threads only if still over. Threads left empty are removed.
     */
    fun capArchive(
        conv: Map<String, List<DMMessage>>,
        perPeer: Int = 1_000,
        total: Int = ARCHIVE_TOTAL,
        /** By default a thread with any message of your own is protected. */
        protect: (String, List<DMMessage>) -> Boolean = { _, l -> l.any { it.mine } },
    ): Map<String, List<DMMessage>> {
        // This keeps the last perPeer entries of each list, which assumes lists run oldest to
        // newest.
        val trimmed = conv.mapValues { (_, l) -> if (l.size > perPeer) l.takeLast(perPeer) else l }
        // For example, if threads hold 20,300 messages after trimming, over is 300.
        var over = trimmed.values.sumOf { it.size } - total
        if (over <= 0) return trimmed

        // Bucket: unprotected threads trim FIRST, protected threads LAST.
        val kill = HashSet<String>()
        val (protected, expendable) = trimmed.entries.partition { (k, v) -> protect(k, v) }
        for (bucket in listOf(expendable, protected)) {
            if (over <= 0) break
            // mark the oldest `over` messages of THIS bucket for removal
            val oldest = bucket.flatMap { it.value }.sortedBy { it.createdAt }.take(over)
            // Marking is by id, so every message sharing a marked id is removed, in any thread.
            for (m in oldest) kill.add(m.id)
            over -= oldest.size
        }
        return trimmed.mapValues { (_, l) -> l.filter { it.id !in kill } }.filterValues { it.isNotEmpty() }
    }

    // Live timestamps may only lie into the past, by at most this much.
    const val LIVE_BACKDATE_SEC = 3600L

    /**
     * For example, with now=10000, a createdAt of 5000 becomes 6400 and any future value becomes
     * 10000.
     */
    fun clampLive(createdAt: Long, now: Long): Long =
        createdAt.coerceIn(now - LIVE_BACKDATE_SEC, now)

    // Receipt timestamps: up to 15 min of future skew is clamped to now,
    // anything further in the future is dropped.
    fun readTs(ts: Long?, now: Long): Long? =
        if (ts == null || ts > now + 15 * 60) null else minOf(ts, now)

    // A mesh correspondent must be chosen and not blocked.
    fun meshCorrespondent(blocked: Boolean, chosen: Boolean): Boolean = !blocked && chosen
}
