/*
 * Keeps a capped, ordered queue of wrapped events still awaiting delivery, and park keeps at most
 * one entry per rumor id and per wrap id. Callers claim entries by setting inFlight through
 * takeDue, takeFor or parkSending, then remove, markMeshed or release them. encode and decode
 * persist the queue without the inFlight flag, so claims reset after a reload. Every method is
 * synchronized on the instance.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class UnsentWraps(private val cap: Int = 200) {
    data class Entry(val wrapId: String, val rumorId: String, val event: String, val queuedAt: Long, val inFlight: Boolean = false, val meshed: Boolean = false)

    private val list = ArrayList<Entry>()

    @Synchronized fun park(wrapId: String, rumorId: String, event: String, now: Long) {
        val meshed = list.firstOrNull { it.rumorId == rumorId }
        list.removeAll { it.rumorId == rumorId || it.wrapId == wrapId }
        /**
         * queuedAt keeps the rumor's first park time, so re-parking does not extend its MAX_AGE_S
         * life; meshed carries over only when the same wrap is parked again.
         */
        list.add(Entry(wrapId, rumorId, event, meshed?.queuedAt ?: now, inFlight = false, meshed = meshed != null && meshed.wrapId == wrapId && meshed.meshed))
        /**
         * Entries are appended, so trimming index 0 drops the least recently parked first.
         */
        while (list.size > cap) list.removeAt(0)
    }

    @Synchronized fun parkSending(wrapId: String, rumorId: String, event: String, now: Long) {
        park(wrapId, rumorId, event, now)
        val i = list.indexOfFirst { it.wrapId == wrapId }
        if (i >= 0) list[i] = list[i].copy(inFlight = true)
    }

    @Synchronized fun entryOf(wrapId: String): Entry? = list.firstOrNull { it.wrapId == wrapId }

    /**
     * An empty wrapId returns false without touching the list.
     */
    @Synchronized fun remove(wrapId: String): Boolean =
        wrapId.isNotEmpty() && list.removeAll { it.wrapId == wrapId }

    @Synchronized fun dropRumor(rumorId: String): Boolean = list.removeAll { it.rumorId == rumorId }

    @Synchronized fun takeDue(now: Long, wanted: (Entry) -> Boolean): List<Entry> {
        // Before claiming, drops expired entries and any the caller no longer wants; with queuedAt
        // 1000 and now 87401 the age is 86401, over 86400, so that entry goes.
        list.removeAll { now - it.queuedAt > MAX_AGE_S || !wanted(it) }
        val out = ArrayList<Entry>()
        // Each unclaimed survivor is marked inFlight and returned; until it is removed, marked
        // meshed or released, later calls skip it.
        for (i in list.indices) if (!list[i].inFlight) { list[i] = list[i].copy(inFlight = true); out.add(list[i]) }
        return out
    }

    @Synchronized fun takeFor(rumorId: String, now: Long): Entry? {
        val i = list.indexOfFirst { it.rumorId == rumorId }
        if (i < 0) return null
        if (now - list[i].queuedAt > MAX_AGE_S) { list.removeAt(i); return null }
        // An entry that is already claimed comes back with inFlight true; otherwise this call
        // claims it and returns a copy with inFlight false, so the caller can tell who holds the
        // claim.
        if (list[i].inFlight) return list[i]
        list[i] = list[i].copy(inFlight = true)
        return list[i].copy(inFlight = false)
    }

    @Synchronized fun markMeshed(wrapId: String): Boolean {
        val i = list.indexOfFirst { it.wrapId == wrapId }
        // Returns true only on the first change to meshed, which also ends any claim.
        return if (i >= 0 && !list[i].meshed) { list[i] = list[i].copy(inFlight = false, meshed = true); true } else false
    }

    @Synchronized fun forMesh(): List<Entry> = list.filter { !it.meshed && !it.inFlight }

    @Synchronized fun meshedForBridge(): List<Entry> = list.filter { it.meshed && !it.inFlight }

    /**
     * Unlike forMesh, this also counts claimed entries.
     */
    @Synchronized fun meshWaiting(): Boolean = list.any { !it.meshed }

    @Synchronized fun release(wrapId: String) {
        val i = list.indexOfFirst { it.wrapId == wrapId }
        if (i >= 0) list[i] = list[i].copy(inFlight = false)
    }

    @Synchronized fun rumorOf(wrapId: String): String? = list.firstOrNull { it.wrapId == wrapId }?.rumorId

    @Synchronized fun has(rumorId: String): Boolean = list.any { it.rumorId == rumorId }

    @Synchronized fun size(): Int = list.size

    @Synchronized fun clear() = list.clear()

    @Synchronized fun encode(): String =
        JsonArray(list.map {
            JsonObject(mapOf("w" to JsonPrimitive(it.wrapId), "r" to JsonPrimitive(it.rumorId),
                "ev" to JsonPrimitive(it.event), "at" to JsonPrimitive(it.queuedAt)) +
                if (it.meshed) mapOf("m" to JsonPrimitive(true)) else emptyMap())
        }).toString()

    @Synchronized fun decode(s: String?) {
        list.clear()
        if (s == null) return
        // Null or unparsable input leaves the queue empty; each element has its own runCatching,
        // so a missing field skips only that entry.
        val a = runCatching { json.parseToJsonElement(s).jsonArray }.getOrNull() ?: return
        for (el in a) runCatching {
            val o = el.jsonObject
            list.add(
                Entry(o["w"]!!.jsonPrimitive.content, o["r"]!!.jsonPrimitive.content,
                    o["ev"]!!.jsonPrimitive.content, o["at"]!!.jsonPrimitive.long,
                    meshed = o["m"]?.jsonPrimitive?.booleanOrNull == true)
            )
        }
        while (list.size > cap) list.removeAt(0)
    }

    companion object {
        /**
         * Seconds in 24 hours, so now and queuedAt must both be in seconds.
         */
        const val MAX_AGE_S = 24 * 3600L
        private val json = Json { ignoreUnknownKeys = true }
    }
}
