package com.dalvitor.pyblock.data.net

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Moderation reports waiting to be delivered, persisted through [store]. */
class ModerationQueue(
    private val store: ModerationStore,
    private val max: Int = MAX,
    private val now: () -> Long = System::currentTimeMillis,
) {
    enum class Added { QUEUED, DUPLICATE }

    data class AddResult(
        val added: Added,
        val item: ModerationItem,
        val evicted: List<ModerationItem>,
    )

    /** Ordered, oldest first. Owns its copy: callers get a snapshot, never
     *  a view into ours. */
    private val items = ArrayList<ModerationItem>()

    /**
     * Stored text that is missing, fails to decode, or holds entries with an empty kind or target
     * or a repeated key is skipped rather than thrown. The trimmed list is not written back until
     * the next change.
     */
    init {
        store.read()?.let { raw ->
            runCatching { json.decodeFromString(ListSerializer(ModerationItem.serializer()), raw) }
                .getOrNull()
                ?.forEach { item ->
                    if (item.kind.isNotEmpty() &&
                        item.target.isNotEmpty() &&
                        items.none { it.key == item.key }
                    ) items += item
                }
            // A stored list longer than max is trimmed, oldest first.
            while (items.size > max) items.removeAt(0)
        }
    }

    /**
     * Safe from any thread. An item whose key is already queued comes back
     * as DUPLICATE; otherwise it is queued and the oldest items past max
     * are evicted.
     */
    @Synchronized fun add(kind: String, target: String, messageId: String?): AddResult {
        val item = ModerationItem(kind = kind, target = target, messageId = messageId, at = now())
        // A repeat returns the item already queued, with its own `at` and tries, and writes
        // nothing.
        items.firstOrNull { it.key == item.key }?.let {
            return AddResult(Added.DUPLICATE, it, emptyList())
        }
        items += item
        val evicted = mutableListOf<ModerationItem>()
        // With max 64, the 65th add evicts the oldest one. With max 0 the new item itself is
        // evicted.
        while (items.size > max) evicted += items.removeAt(0)
        // Saved only after eviction, so the stored list never holds more than max.
        save()
        return AddResult(Added.QUEUED, item, evicted)
    }

    /** Oldest first; this is the order the sender walks them in. */
    @Synchronized fun pending(): List<ModerationItem> = items.toList()

    val size: Int
        @Synchronized get() = items.size

    @Synchronized fun remove(item: ModerationItem) {
        // Nothing is written when no item had that key.
        if (items.removeAll { it.key == item.key }) save()
    }

    /**
     * A failed attempt. The item survives until it is sent, refused, or too
     * old to deliver. Matched by key, not object identity: the queue keeps
     * what it was handed, so a caller's older snapshot still finds its
     * item.
     */
    @Synchronized fun failed(item: ModerationItem) {
        val i = items.indexOfFirst { it.key == item.key }
        if (i < 0) return
        val known = items[i]
        // A copy replaces the entry, so snapshots from pending() keep their old tries count.
        items[i] = known.copy(tries = known.tries + 1)
        save()
    }

    /** Drops and returns everything older than MAX_AGE_MS. */
    @Synchronized fun expire(): List<ModerationItem> {
        val now = now()
        // An item exactly MAX_AGE_MS old is kept. Only strictly older ones expire.
        val old = items.filter { now - it.at > MAX_AGE_MS }
        if (old.isNotEmpty()) {
            items.removeAll(old.toSet())
            save()
        }
        return old
    }

    private fun save() {
        // Runs inside the caller's lock, so writes never interleave.
        store.write(json.encodeToString(ListSerializer(ModerationItem.serializer()), items))
    }

    /** How one send attempt ended. */
    enum class Outcome { SENT, RETRY, REJECTED }

    companion object {
        const val MAX = 64
        const val FIRST_MS = 15_000L
        const val MAX_MS = 30 * 60_000L
        /**
         * 30 days, which is 2_592_000_000 ms and needs a Long.
         */
        const val MAX_AGE_MS = 30 * 24 * 3_600_000L

        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * What the server's answer means for the report it is about.
         *
         * - 2xx: delivered.
         * - 400/413/422: the server refused it. Sending the same bytes again
         *   will get the same answer.
         * - anything else: keep it and try again.
         */
        fun outcome(status: Int): Outcome = when (status) {
            in 200 until 300 -> Outcome.SENT
            // Other 4xx codes, such as 401 or 429, fall through to RETRY.
            400, 413, 422 -> Outcome.REJECTED
            else -> Outcome.RETRY
        }

        /** FIRST_MS, doubling per failure, capped at MAX_MS. */
        fun backoffMs(failures: Int): Long {
            // Zero or negative failures give FIRST_MS. For example, 1 gives 15 s, 3 gives 60 s,
            // and 8 gives 1_920_000 ms, capped to 30 min. The shift is clamped at 20 so the Long
            // cannot overflow.
            val raw = FIRST_MS shl (failures - 1).coerceIn(0, 20)
            return raw.coerceIn(FIRST_MS, MAX_MS)
        }
    }
}
