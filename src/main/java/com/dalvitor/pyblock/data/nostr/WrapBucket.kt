package com.dalvitor.pyblock.data.nostr

/**
 * Per-relay token bucket: holds up to [capacity] tokens and refills [perSec] tokens per second.
 */
class WrapBucket(
    private val capacity: Double = 600.0,
    private val perSec: Double = 2.0,
) {
    private val buckets = HashMap<String, Pair<Double, Long>>()

    /** True if [relay] may spend one token now. Refills since the last call, then spends. */
    @Synchronized
    fun take(relay: String, nowMs: Long): Boolean {
        // A relay seen for the first time starts with a full bucket.
        val (tokens, last) = buckets[relay] ?: (capacity to nowMs)
        // A clock that runs backwards adds nothing. Example: 1500 ms at 2/s adds 3 tokens.
        val refilled = minOf(capacity, tokens + (nowMs - last).coerceAtLeast(0) / 1000.0 * perSec)
        if (refilled < 1.0) {
            // The time is saved even on refusal, so a partial refill carries forward.
            buckets[relay] = refilled to nowMs
            return false
        }
        buckets[relay] = (refilled - 1.0) to nowMs
        return true
    }
}
