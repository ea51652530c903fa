/*
 * Stand-in for the nostr relays the app names (wss://relay.example:8443 and the backup relays),
 * which can't be had here. A small NIP-01 relay on the StandIns front: it keeps the events it is
 * sent (replaceable kinds by their newest, NIP-09 deletions by the same author honoured, ephemeral
 * kinds only passed on), answers EVENT with OK, REQ with the stored matches then EOSE and later live
 * matches, CLOSE by dropping the subscription, and a NIP-11 GET with its information document. It
 * checks an event's shape, not its signature, so what a client drops it drops by its own checks.
 */
package com.dalvitor.pyblock.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class NostrRelay {
    private val events = ArrayList<JsonObject>()
    private val deleted = HashSet<String>()
    private val subs = ConcurrentHashMap<WebSocket, MutableMap<String, List<JsonObject>>>()

    /** Registers this relay for [hosts] on the front and starts the front. */
    fun serve(vararg hosts: String): NostrRelay {
        for (h in hosts) StandIns.route(h, ::answer)
        StandIns.start()
        return this
    }

    private fun answer(req: RecordedRequest): MockResponse = when {
        req.getHeader("Upgrade").equals("websocket", ignoreCase = true) -> MockResponse().withWebSocketUpgrade(Socket())
        req.getHeader("Accept").orEmpty().contains("application/nostr+json") -> MockResponse()
            .setHeader("Content-Type", "application/nostr+json")
            .setBody("""{"name":"stand-in relay","supported_nips":[1,9,11,40]}""")
        else -> MockResponse().setResponseCode(404)
    }

    private inner class Socket : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { subs[webSocket] = ConcurrentHashMap() }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return notice(webSocket)
            when (msg.getOrNull(0)?.jsonPrimitive?.content) {
                "EVENT" -> publish(webSocket, msg.getOrNull(1) as? JsonObject)
                "REQ" -> request(webSocket, msg)
                "CLOSE" -> subs[webSocket]?.remove(msg.getOrNull(1)?.jsonPrimitive?.content)
                else -> notice(webSocket)
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            subs.remove(webSocket)
            webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { subs.remove(webSocket) }
    }

    private fun notice(ws: WebSocket) { ws.send("""["NOTICE","invalid: not a nostr message"]""") }

    private fun publish(ws: WebSocket, ev: JsonObject?) {
        val id = ev?.str("id")
        if (ev == null || id == null || !wellFormed(ev)) {
            ws.send(buildJsonArray { add(JsonPrimitive("OK")); add(JsonPrimitive(id ?: "")); add(JsonPrimitive(false)); add(JsonPrimitive("invalid: malformed event")) }.toString())
            return
        }
        val stored = synchronized(this) { store(ev) }
        ws.send(buildJsonArray {
            add(JsonPrimitive("OK")); add(JsonPrimitive(id)); add(JsonPrimitive(stored != null))
            add(JsonPrimitive(stored ?: "duplicate: already have this event"))
        }.toString())
        if (stored == null) return
        for ((socket, mine) in subs) for ((sub, filters) in mine) {
            if (filters.any { matches(ev, it) }) socket.send("""["EVENT",${JsonPrimitive(sub)},$ev]""")
        }
    }

    /** Stores [ev]; null when it is a duplicate or was deleted, else the OK message. */
    private fun store(ev: JsonObject): String? {
        val id = ev.str("id")!!
        val kind = ev["kind"]!!.jsonPrimitive.int
        val author = ev.str("pubkey")!!
        if (id in deleted || events.any { it.str("id") == id }) return null
        if (kind in 20000..29999) return "" // ephemeral: passed on, not kept
        if (kind == 5) {
            val targets = ev.tags().filter { it.size >= 2 && it[0] == "e" }.map { it[1] }.toSet()
            events.removeAll { it.str("id") in targets && it.str("pubkey") == author }
            deleted += targets.filter { t -> events.none { it.str("id") == t } }
        }
        val replaceKey = key(ev).takeIf { it != id }
        if (replaceKey != null) {
            val older = events.filter { key(it) == replaceKey }
            if (older.any { it["created_at"]!!.jsonPrimitive.long >= ev["created_at"]!!.jsonPrimitive.long }) return null
            events.removeAll(older.toSet())
        }
        events += ev
        return ""
    }

    /** What a newer event replaces: author and kind (and `d` tag for 30000-39999); else the id. */
    private fun key(ev: JsonObject): String {
        val kind = ev["kind"]!!.jsonPrimitive.int
        val author = ev.str("pubkey")
        return when {
            kind == 0 || kind == 3 || kind in 10000..19999 -> "$kind:$author"
            kind in 30000..39999 -> "$kind:$author:" + (ev.tags().firstOrNull { it.size >= 2 && it[0] == "d" }?.get(1) ?: "")
            else -> ev.str("id")!!
        }
    }

    private fun request(ws: WebSocket, msg: JsonArray) {
        val sub = msg.getOrNull(1)?.jsonPrimitive?.content ?: return notice(ws)
        val filters = msg.drop(2).mapNotNull { it as? JsonObject }
        val found = synchronized(this) {
            filters.flatMap { f ->
                val hits = events.filter { matches(it, f) }.sortedByDescending { it["created_at"]!!.jsonPrimitive.long }
                f["limit"]?.jsonPrimitive?.int?.let { hits.take(it) } ?: hits
            }.distinctBy { it.str("id") }
        }
        for (ev in found) ws.send("""["EVENT",${JsonPrimitive(sub)},$ev]""")
        ws.send("""["EOSE",${JsonPrimitive(sub)}]""")
        subs[ws]?.put(sub, filters)
    }

    private fun matches(ev: JsonObject, f: JsonObject): Boolean {
        for ((k, v) in f) {
            val ok = when {
                k == "ids" -> ev.str("id") in v.strings()
                k == "authors" -> ev.str("pubkey") in v.strings()
                k == "kinds" -> ev["kind"]!!.jsonPrimitive.content in v.strings()
                k == "since" -> ev["created_at"]!!.jsonPrimitive.long >= v.jsonPrimitive.long
                k == "until" -> ev["created_at"]!!.jsonPrimitive.long <= v.jsonPrimitive.long
                k.length == 2 && k[0] == '#' -> ev.tags().any { it.size >= 2 && it[0] == k.substring(1) && it[1] in v.strings() }
                else -> true
            }
            if (!ok) return false
        }
        return true
    }

    private fun wellFormed(ev: JsonObject): Boolean = runCatching {
        listOf("id", "pubkey", "sig").all { ev.str(it) != null } && ev["kind"]!!.jsonPrimitive.int >= 0 &&
            ev["created_at"]!!.jsonPrimitive.long > 0 && ev.str("content") != null && ev.tags().size >= 0
    }.getOrDefault(false)

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.tags(): List<List<String>> = this["tags"]!!.jsonArray.map { t -> t.jsonArray.map { it.jsonPrimitive.content } }
    private fun JsonElement.strings(): List<String> = jsonArray.map { it.jsonPrimitive.content }
}
