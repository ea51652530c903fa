/*
 * Applies sliding-window rate limits: each budget is a deque of accepted timestamps. Every check
 * first drops entries at or before the cutoff, which is 60 s back for handshakes and 1 s back for
 * messages. It then refuses if a deque is full; otherwise it appends the current time to each
 * deque it checked. Per-peer deques live in maps, and the global deques are shared across all
 * peers.
 */
package com.dalvitor.pyblock.data.mesh

/**
 * Per-peer / global abuse limiter for Noise handshakes and messages.
 * Counters are in-memory runtime state only.
 */
class NoiseRateLimiter(private val now: () -> Long) {
    companion object {
        const val MAX_HANDSHAKES_PER_MIN = 10
        const val MAX_MESSAGES_PER_SEC = 100
        const val MAX_GLOBAL_HANDSHAKES_PER_MIN = 30
        const val MAX_GLOBAL_MESSAGES_PER_SEC = 500
    }

    private val inbound = HashMap<String, ArrayDeque<Long>>() // keyed "peer@link"
    private val outbound = HashMap<String, ArrayDeque<Long>>()
    private val messages = HashMap<String, ArrayDeque<Long>>()
    /**
     * Inbound handshakes draw on globalUnknown or globalKnown, outbound handshakes on globalOwn or
     * globalReactive, and messages on globalMessages.
     */
    private val globalUnknown = ArrayDeque<Long>()
    private val globalKnown = ArrayDeque<Long>()
    private val globalOwn = ArrayDeque<Long>()
    private val globalReactive = ArrayDeque<Long>()
    private val globalMessages = ArrayDeque<Long>()

    private fun trim(deque: ArrayDeque<Long>, cutoff: Long) {
        // An entry equal to the cutoff expires: with t = 100000, cutoff 40000, a stamp at 40000
        // goes and one at 40001 stays.
        while (deque.isNotEmpty() && deque.first() <= cutoff) deque.removeFirst()
    }

    /** Inbound handshake check; contacts skip the global budget. */
    fun allowInboundHandshake(peer: String, link: String, cls: MeshHardening.Inbound, t: Long = now()): Boolean {
        val cutoff = t - 60_000
        val perKey = inbound.getOrPut("$peer@$link") { ArrayDeque() }
        trim(perKey, cutoff)
        val global = when (cls) {
            MeshHardening.Inbound.UNKNOWN -> globalUnknown
            MeshHardening.Inbound.KNOWN -> globalKnown
            MeshHardening.Inbound.CONTACT -> null
        }
        if (global != null) {
            trim(global, cutoff)
            // The global budget is checked first, and a refusal records nothing, so rejected
            // attempts do not use up budget.
            if (global.size >= MAX_GLOBAL_HANDSHAKES_PER_MIN) return false
        }
        // With 10 stamps inside the last minute the eleventh is refused until the oldest falls to
        // the cutoff.
        if (perKey.size >= MAX_HANDSHAKES_PER_MIN) return false
        perKey.addLast(t)
        global?.addLast(t)
        return true
    }

    /**
     * Outbound handshake egress. Reactive and own-initiated handshakes use
     * separate global budgets; contacts skip the global budget.
     */
    fun allowOutboundHandshake(
        peer: String,
        reactive: Boolean = false,
        contact: Boolean = false,
        t: Long = now(),
    ): Boolean {
        val cutoff = t - 60_000
        val perKey = outbound.getOrPut(peer) { ArrayDeque() }
        trim(perKey, cutoff)
        val global = when {
            contact -> null
            reactive -> globalReactive
            else -> globalOwn
        }
        if (global != null) {
            trim(global, cutoff)
            // Reactive handshakes are capped at 10 per minute and own-initiated ones at 60; a
            // contact skips this check entirely.
            if (global.size >= if (reactive) 10 else 60) return false
        }
        if (perKey.size >= MAX_HANDSHAKES_PER_MIN) return false
        perKey.addLast(t)
        global?.addLast(t)
        return true
    }

    /** Per-peer and global message rate check over a one-second window. */
    fun allowMessage(peer: String): Boolean {
        val t = now()
        val cutoff = t - 1_000
        trim(globalMessages, cutoff)
        // A full global budget refuses the message before any per-peer deque is created.
        if (globalMessages.size >= MAX_GLOBAL_MESSAGES_PER_SEC) return false
        val q = messages.getOrPut(peer) { ArrayDeque() }
        trim(q, cutoff)
        if (q.size >= MAX_MESSAGES_PER_SEC) return false
        q.addLast(t)
        globalMessages.addLast(t)
        return true
    }

    /** Evict peers whose entries all aged out. */
    fun prune() {
        val t = now()
        for (map in listOf(inbound, outbound)) {
            // Each per-peer deque is trimmed with the current time, and removed if empty; global
            // deques are not touched here and are trimmed on their next check.
            map.entries.removeAll { (_, q) -> trim(q, t - 60_000); q.isEmpty() }
        }
        messages.entries.removeAll { (_, q) -> trim(q, t - 1_000); q.isEmpty() }
    }

    fun clear() {
        inbound.clear()
        outbound.clear()
        messages.clear()
        globalUnknown.clear()
        globalKnown.clear()
        globalOwn.clear()
        globalReactive.clear()
        globalMessages.clear()
    }
}
