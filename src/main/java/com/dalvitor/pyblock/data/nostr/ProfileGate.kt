package com.dalvitor.pyblock.data.nostr

import java.util.concurrent.ConcurrentHashMap

/**
 * Newest-wins profile gate. Per pubkey, a profile event is accepted only if its
 * created_at is strictly newer than the last accepted one; ties are rejected.
 * State is in-memory only. Thread-safe.
 */
class ProfileGate {
    private val latestByPubkey = ConcurrentHashMap<String, Pair<Long, String>>()

    /** True if this profile event is the newest seen for its pubkey. */
    @Synchronized
    fun accept(ev: NostrEvent): Boolean {
        // The read, compare and write run under the method lock; the concurrent map alone would
        // not stop two newer events racing past each other.
        val prev = latestByPubkey[ev.pubkey]
        // The first event seen for a pubkey always passes.
        val isNewer = if (prev == null) true else {
            when {
                ev.created_at > prev.first -> true
                ev.created_at < prev.first -> false
                else -> false   // ties keep the first-seen event
            }
        }
        if (!isNewer) return false
        latestByPubkey[ev.pubkey] = ev.created_at to ev.id
        return true
    }
}
