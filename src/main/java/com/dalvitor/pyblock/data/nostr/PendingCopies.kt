package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * A bounded queue of deferred re-sends of our own sent events, kept oldest-first and dropped from the front
 * once it exceeds [cap]. A re-send carries the original [Entry.event] verbatim.
 *
 * @property event the signed event JSON exactly as it went out.
 * @property backup true for the backup copy; such an entry is never cleared by [ack].
 * @property dueAt wall-clock ms at/after which it may be replayed.
 * @property tries attempts so far: an entry reaching MAX_TRIES is abandoned.
 */
class PendingCopies(private val cap: Int = 200) {

    data class Entry(val event: String, val backup: Boolean, val dueAt: Long, val tries: Int = 0) {
        /** The event's `id`, or empty if it can't be read. */
        val id: String by lazy {
            // Empty when the JSON is unreadable or has no id. ack ignores an empty id, so such
            // entries are never cleared by an OK.
            runCatching { guardJson.parseToJsonElement(event).jsonObject["id"]?.jsonPrimitive?.content }.getOrNull().orEmpty()
        }
    }

    private val list = ArrayList<Entry>()

    /**
     * Past cap, the oldest entries go first. With the default cap of 200, the 201st add drops the
     * entry at index 0.
     */
    @Synchronized fun add(e: Entry) { list.add(e); while (list.size > cap) list.removeAt(0) }

    /** Pull every entry whose time has come (they leave the list — the caller re-queues any it re-fails). */
    @Synchronized fun takeDue(now: Long): List<Entry> {
        val due = list.filter { it.dueAt <= now }
        // Removal is by data-class equality. Identical duplicates all leave the list, and all of
        // them are in due anyway.
        list.removeAll(due.toSet())
        return due
    }

    /**
     * Requeue a copy that was put on the wire, to be retried at [retryAt]; an entry out of attempts is dropped
     * instead.
     *
     * @return true if the entry stays pending, false once its tries are exhausted (abandoned).
     */
    @Synchronized fun sent(e: Entry, retryAt: Long): Boolean =
        if (e.tries + 1 >= MAX_TRIES) false else { add(e.copy(dueAt = retryAt, tries = e.tries + 1)); true }

    /** An OK for an event of ours clears its pending non-backup copies — but never a backup copy. */
    @Synchronized fun ack(id: String): Boolean = id.isNotEmpty() && list.removeAll { !it.backup && it.id == id }

    @Synchronized fun size(): Int = list.size
    /**
     * Null when nothing is pending.
     */
    @Synchronized fun nextDue(): Long? = list.minOfOrNull { it.dueAt }

    @Synchronized fun encode(): String = JsonArray(list.map {
        JsonObject(mapOf("ev" to JsonPrimitive(it.event), "b" to JsonPrimitive(it.backup), "due" to JsonPrimitive(it.dueAt), "n" to JsonPrimitive(it.tries)))
    }).toString()

    @Synchronized fun decode(s: String?) {
        list.clear()
        // Null or malformed input leaves the list empty.
        val arr = runCatching { s?.let { guardJson.parseToJsonElement(it).jsonArray } }.getOrNull() ?: return
        // A bad element is skipped on its own. The rest still load, and add() applies the cap.
        for (o in arr) runCatching {
            val j = o.jsonObject
            // Only the exact string "true" marks a backup. A missing or non-numeric "n" counts as
            // 0 tries.
            add(Entry(j["ev"]!!.jsonPrimitive.content, j["b"]!!.jsonPrimitive.content == "true",
                j["due"]!!.jsonPrimitive.long, j["n"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0))
        }
    }

    /**
     * An entry starting at tries 0 is requeued by sent() four times (tries 1 to 4). The fifth call
     * returns false, so it goes on the wire at most five times.
     */
    companion object {
        /** Attempts before an entry is abandoned. */
        const val MAX_TRIES = 5
    }
}
