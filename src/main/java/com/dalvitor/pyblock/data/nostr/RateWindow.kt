/*
 * Per key, keeps the timestamps of admitted calls and admits a new one only while fewer than max
 * lie within the last windowSec seconds; encode/decode round-trip those live timestamps as a JSON
 * object of key to number array.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Timestamp ledger w/ sliding windows, string-encodable. Thread-safe. */
class RateWindow(private val windowSec: Long, private val max: Int) {
    private val times = HashMap<String, MutableList<Long>>()

    @Synchronized
    fun allow(key: String, now: Long): Boolean {
        val list = times.getOrPut(key) { mutableListOf() }
        // A timestamp exactly windowSec old has expired: with windowSec 600 and now 1000, 400 is
        // dropped but 401 is kept.
        list.removeAll { it <= now - windowSec }
        if (list.size >= max) return false
        list.add(now)
        return true
    }

    @Synchronized
    fun count(key: String, now: Long): Int =
        times[key]?.count { it > now - windowSec } ?: 0

    @Synchronized
    fun encode(now: Long): String = JsonObject(times.mapNotNull { (peer, list) ->
        val active = list.filter { it > now - windowSec }
        if (active.isEmpty()) null else peer to JsonArray(active.map { JsonPrimitive(it) })
    }.toMap()).toString()

    @Synchronized
    fun decode(s: String?) {
        // Clears first, so input that cannot be parsed leaves an empty ledger, not stale entries.
        times.clear()
        val o = jsonObj(s) ?: return
        for ((peer, value) in o) runCatching {
            times[peer] = value.jsonArray.map { it.jsonPrimitive.long }.toMutableList()
        }   // one malformed peer entry must not void the whole ledger
    }
}
