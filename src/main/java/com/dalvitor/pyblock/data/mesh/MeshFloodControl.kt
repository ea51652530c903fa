package com.dalvitor.pyblock.data.mesh

import kotlin.math.max

/**
 * Two independent pressure controls for flood traffic.
 *
 * [admitFlood] is a per-sender frequency cap. [reserve] / [release] track
 * pending bytes against a fixed budget.
 */
class MeshFloodControl(
    /** Floods admitted per sender per [windowMs]. */
    private val perSender: Int = 20,
    private val windowMs: Long = 60_000L,
    private val budget: Int = 8 * 1024 * 1024,
) {
    private val seen = HashMap<String, ArrayDeque<Long>>()
    var pendingBytes = 0
        private set

    fun admitFlood(sender: String, now: Long): Boolean {
        val times = seen.getOrPut(sender) { ArrayDeque() }
        // An entry exactly windowMs old has expired, so it frees its slot.
        while (times.isNotEmpty() && now - times.first() >= windowMs) times.removeFirst()
        // Refused attempts are not recorded and do not extend the sender's lockout.
        if (times.size >= perSender) return false
        times.addLast(now)
        return true
    }

    fun reserve(bytes: Int): Boolean {
        if (bytes < 0 || pendingBytes + bytes > budget) return false
        pendingBytes += bytes
        return true
    }

    /**
     * Clamped so that releasing more than was reserved leaves zero.
     */
    fun release(bytes: Int) { pendingBytes = max(0, pendingBytes - bytes) }

    /** Bound sender cardinality as well as each sender's deque. */
    fun prune(now: Long) {
        seen.entries.removeAll { entry ->
            val times = entry.value
            while (times.isNotEmpty() && now - times.first() >= windowMs) times.removeFirst()
            times.isEmpty()
        }
        // Past the cap, every sender's history is dropped together and all counts restart.
        if (seen.size > MeshEvict.FLOOD_SENDERS) seen.clear()
    }

    fun clear() {
        seen.clear()
        pendingBytes = 0
    }
}
