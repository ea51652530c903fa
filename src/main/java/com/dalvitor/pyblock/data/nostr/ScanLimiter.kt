/*
 * Pairs two RateWindows, one keyed per peer and one under the single key "*", so a scan passes
 * only when both budgets have room; encode nests each window's JSON string under "p" and "g".
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared scan budget: debounce ≤1 per peer per 10 min + global ≤30/h. Thread-safe;
 * string-encodable via encode/decode.
 */
class ScanLimiter {
    private val perPeer = RateWindow(600, 1)
    private val global = RateWindow(3600, 30)

    @Synchronized
    fun allow(peer: String, now: Long): Boolean {
        // Both limits are checked before either is recorded, so a refused scan spends no budget.
        if (perPeer.count(peer, now) >= 1 || global.count("*", now) >= 30) return false
        perPeer.allow(peer, now)
        global.allow("*", now)
        return true
    }

    @Synchronized
    fun encode(now: Long): String = JsonObject(mapOf(
        "p" to JsonPrimitive(perPeer.encode(now)),
        "g" to JsonPrimitive(global.encode(now)),
    )).toString()

    @Synchronized
    fun decode(s: String?) {
        val o = jsonObj(s) ?: return
        perPeer.decode(o["p"]?.jsonPrimitive?.content)
        global.decode(o["g"]?.jsonPrimitive?.content)
    }
}
