package com.dalvitor.pyblock.data.nostr

/** Joins kind-1010 edits to their original line. Access is synchronized. */
class ChatEdits(private val maxTargets: Int = 5000) {

    /**
     * With accessOrder false, eviction drops the target inserted first, not the least read, once
     * size passes maxTargets.
     */
    private val byTarget = object : LinkedHashMap<String, MutableList<ChatEdit>>(64, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MutableList<ChatEdit>>?) =
            size > maxTargets
    }
    // Edit events seen by id under their effective target. The effective target is
    // collapsed transitively, so an edit-of-an-edit attaches directly to the root
    // and cannot chain around the 1-hour window.
    private val editTarget = HashMap<String, String>()

    /** Index [ev] under its effective target. Returns that target id, or null when
     *  [ev] is not an edit or carries no valid target. */
    @Synchronized
    fun note(ev: NostrEvent): String? {
        if (ev.kind != ChatEditRules.KIND) return null
        var target = ChatEditRules.target(ev.tags) ?: return null
        // Collapse transitively: target ends at the root original even when the
        // carried e-tag referenced an earlier edit event (bounded walk guards cycles).
        var hop = 0
        // At most eight lookups. A longer chain stops at the eighth hop, and a cycle ends there
        // instead of looping forever.
        while (hop++ < 8) target = editTarget[target] ?: break
        val id = ev.id.lowercase()
        // Recording this edit's own id lets a later edit of it collapse onto the same root.
        editTarget[id] = target
        val bucket = byTarget.getOrPut(target) { mutableListOf() }
        // A repeated delivery of the same event id is stored once.
        if (bucket.none { it.id == id }) bucket += ChatEdit(id, ev.pubkey, ev.created_at, ev.content)
        return target
    }

    /**
     * The settled edit for [original], or null when no policy-valid edit exists
     * or the original is not itself plain text. [skip] lets a caller exclude
     * edits from the selection.
     */
    @Synchronized
    fun resolve(original: NostrEvent, skip: (ChatEdit) -> Boolean = { false }): ChatEdit? {
        // A non-plain original yields null even when edits are indexed for it.
        if (!ChatEditRules.plain(original.content)) return null
        val candidates = byTarget[original.id.lowercase()].orEmpty().filterNot(skip)
        return best(original.pubkey, original.created_at, candidates)
    }

    /**
     * best uses no instance state, so it applies the same selection to any edit collection.
     */
    companion object {
        /** The effective edit among valid same-author in-window plain edits. */
        fun best(author: String, at: Long, edits: Collection<ChatEdit>): ChatEdit? =
            edits.filter { e ->
                ChatEditRules.valid(author, at, e.author, e.at, e.content)
                    && ChatEditRules.plain(e.content)   // never REPLACE into protocol content
            }.reduceOrNull { x, y ->
                if (ChatEditRules.newer(y.at, y.id, x.at, x.id)) y else x
            }
    }
}
