package com.dalvitor.pyblock.data.nostr

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Accepts a Nostr event only if its id is the canonical SHA-256 over
 * the serialized fields AND its signature verifies. Verified
 * id|pubkey|sig tuples are cached so repeated deliveries don't repeat
 * the verification work.
 */
class EventGate(
    private val maxCache: Int = 4000,
    private val verifier: (NostrEvent) -> Boolean = Nostr::verify,
) {
    /**
     * accept may be called concurrently from several relay connections.
     */
    private val verified = ConcurrentHashMap.newKeySet<String>()

    fun computeId(ev: NostrEvent): String {
        val ser = Nostr.serializeForId(ev.pubkey, ev.created_at, ev.kind, ev.tags, ev.content)
        val md = MessageDigest.getInstance("SHA-256")
        // This produces 64 lowercase hex characters, matched against the lowercased event id.
        return md.digest(ser.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /** true = accept (forward to the UI), false = drop. */
    fun accept(ev: NostrEvent, nowSec: Long, maxFuture: Long = 15 * 60): Boolean {
        // Reject events too far in the future.
        if (ev.created_at > nowSec + maxFuture) return false
        // Canonical id must match the serialization, otherwise it's forged.
        if (computeId(ev) != ev.id.lowercase()) return false
        // A key tuple cached from any relay or query is accepted anywhere.
        val key = "${ev.id.lowercase()}|${ev.pubkey.lowercase()}|${ev.sig.lowercase()}"
        // The id is recomputed before this lookup, so a cache hit never skips the id check.
        if (key in verified) return true
        if (!verifier(ev)) return false
        // When full the whole cache is cleared rather than evicted piecemeal, so its size never
        // exceeds maxCache.
        if (verified.size >= maxCache) verified.clear()
        verified.add(key)
        return true
    }

    val cacheSize: Int
        get() = verified.size

    // Forget a single id across pubkeys/sigs.
    fun forget(id: String) {
        // The trailing "|" stops id "ab" from removing entries for "abc".
        val p = "${id.lowercase()}|"
        verified.removeIf { it.startsWith(p) }
    }
}
