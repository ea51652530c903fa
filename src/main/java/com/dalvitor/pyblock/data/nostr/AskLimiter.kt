/*
 * Gates ASK requests against a per-peer window and a shared global window, and stores both as one
 * JSON string that decode restores; each method is synchronized, so allow's check-then-record runs
 * as one step.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Rate-limit of ASK requests (per-peer + global), serializable as a JSON object
 * `{"p": <per-peer state>, "g": <global state>}`.
 */
class AskLimiter {
    private val perPeer = RateWindow(3600L, 10)
    private val global = RateWindow(3600L, 30)

    @Synchronized
    fun allow(peer: String, now: Long): Boolean {
        // Both limits are checked before either window records anything, so a refused request uses
        // no quota; the global window files every peer under "*".
        if (perPeer.count(peer, now) >= 10 || global.count("*", now) >= 30) return false
        perPeer.allow(peer, now)
        global.allow("*", now)
        return true
    }

    @Synchronized
    fun encode(now: Long): String = JsonObject(
        mapOf(
            "p" to JsonPrimitive(perPeer.encode(now)),
            "g" to JsonPrimitive(global.encode(now)),
        ),
    ).toString()

    @Synchronized
    fun decode(s: String?) {
        // When jsonObj yields null, the current state is kept unchanged.
        val o = jsonObj(s) ?: return
        // A missing "p" or "g" key passes null to that window's decode.
        perPeer.decode(o["p"]?.jsonPrimitive?.content)
        global.decode(o["g"]?.jsonPrimitive?.content)
    }
}
