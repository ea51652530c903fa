package com.dalvitor.pyblock.data.nostr

/**
 * Reliable deletion.
 *
 * A kind-5 event asks for the deletion of the events it points at (e tags). The request takes
 * effect only if its author is also the author of the deleted event. A request can arrive before
 * the event it points at; such a claim is parked until deletion or eviction.
 */
class DeletionLedger(
    deleted: Set<String> = emptySet(),
    claims: Map<String, Set<String>> = emptyMap(),
) {

    private val _deleted = LinkedHashSet(deleted)

    // target id -> delete-requesters seen so far (awaiting the target)
    private val _claims = LinkedHashMap<String, MutableSet<String>>()
        .apply { claims.forEach { (k, v) -> put(k, v.toMutableSet()) } }

    /** On restore, ids that are not hex and keys that are not a target:author claim pair are skipped. */
    companion object {
        private val HEX64 = Regex("^[0-9a-f]{64}$")

        const val MAX_CLAIMS = 2_000
        const val MAX_DELETED = 5_000

        fun isEventId(s: String) = HEX64.matches(s)

        /**
         * Only kind 5 yields targets. Short tags, non-hex ids and repeats are dropped.
         */
        fun targets(ev: NostrEvent): List<String> =
            if (ev.kind != 5) emptyList()
            else ev.tags.filter { it.size >= 2 && it[0] == "e" }.map { it[1] }
                .filter(::isEventId).distinct()

        fun restore(deleted: Set<String>, claims: Set<String>): DeletionLedger {
            val m = LinkedHashMap<String, MutableSet<String>>()
            claims.forEach { k ->
                val target = k.substringBefore(':'); val author = k.substringAfter(':', "")
                if (isEventId(target) && HEX64.matches(author)) m.getOrPut(target) { mutableSetOf() }.add(author)
            }
            return DeletionLedger(deleted.filterTo(mutableSetOf(), ::isEventId), m)
        }
    }

    /**
     * Returns a copy taken under the lock, so callers never see later changes.
     */
    val deleted: Set<String> @Synchronized get() = _deleted.toSet()

    val claims: Map<String, Set<String>> @Synchronized get() = _claims.mapValues { it.value.toSet() }

    /**
     * Register a deletion. For each target decide by author: author == deleter -> erase now,
     * unknown author -> park the claim. Returns the targets that are now deleted, so the caller can
     * erase their content.
     */
    @Synchronized
    fun onDeletion(deleter: String, targets: List<String>, authorOf: (String) -> String?): Set<String> {
        val erase = HashSet<String>()
        for (t in targets) {
            // Non-hex or already deleted targets are skipped without parking a claim.
            if (!isEventId(t) || t in _deleted) continue   // already gone
            val author = authorOf(t)
            if (author == null) {
                // Target not seen yet — park the claim so the event is recognised as deleted when it arrives.
                _claims.getOrPut(t) { mutableSetOf() }.add(deleter)
                // Parking grows the claims, so the ceilings are enforced here as well.
                trim(); continue
            }
            // A deleter who is not the author changes nothing, and other parked claims stay.
            if (author == deleter) { _deleted += t; _claims.remove(t); erase += t; trim() }
        }
        return erase
    }

    /**
     * Before an event enters the store: is it already deleted? A matching parked claim from the
     * same author also settles it.
     */
    @Synchronized
    fun isDeleted(id: String, author: String): Boolean {
        if (id in _deleted) return true
        val who = _claims[id] ?: return false
        // Only a claim from this event's own author settles it. Claims by others never delete it.
        if (author in who) { _deleted += id; _claims.remove(id); trim(); return true }
        return false
    }

    /** Drop the oldest claims and deletions beyond the ceiling (the front of LinkedHashSet is oldest). */
    private fun trim() {
        // Insertion order decides age. Adding a requester to an existing claim does not refresh
        // it.
        while (_claims.size > MAX_CLAIMS) _claims.remove(_claims.keys.first())
        while (_deleted.size > MAX_DELETED) _deleted.remove(_deleted.first())
    }

    /** Serializable snapshot: (deleted set, claims flattened to "target:author" pairs). */
    @Synchronized
    fun save(): Pair<Set<String>, Set<String>> = _deleted.toSet() to
            _claims.flatMap { (t, a) -> a.map { "$t:$it" } }.toSet()
}
