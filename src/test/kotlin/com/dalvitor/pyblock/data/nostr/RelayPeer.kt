package com.dalvitor.pyblock.data.nostr

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** Another nostr user for the tests: publishes events to the relay and reads them back, outside the app. */
class RelayPeer(private val url: String = "wss://relay.example:8443") {
    // Built on first use, after StandIns.start() has set the trust store.
    private val http by lazy { OkHttpClient() }

    /** Publishes [ev] and returns the relay's verdict. */
    fun publish(ev: NostrEvent): Boolean = talk("[\"EVENT\",${GiftWrap.eventJson(ev)}]") { a, done ->
        if (a.optString(0) == "OK" && a.optString(1) == ev.id) done(a.optBoolean(2))
    }

    /** The stored events matching [filter]. */
    fun query(filter: String): List<NostrEvent> {
        val out = ArrayList<NostrEvent>()
        talk("[\"REQ\",\"q\",${JSONObject(filter)}]") { a, done ->
            when (a.optString(0)) {
                "EVENT" -> GiftWrap.parseEvent(a.getJSONObject(2).toString())?.let { synchronized(out) { out += it } }
                "EOSE" -> done(true)
            }
        }
        // Live events may still come in until the socket closes.
        return synchronized(out) { out.toList() }
    }

    private fun talk(frame: String, on: (JSONArray, (Boolean) -> Unit) -> Unit): Boolean {
        val result = CompletableFuture<Boolean>()
        val ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(frame) }
            override fun onMessage(webSocket: WebSocket, text: String) { on(JSONArray(text)) { result.complete(it) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { result.completeExceptionally(t) }
        })
        try {
            return result.get(15, TimeUnit.SECONDS)
        } finally {
            ws.close(1000, null)
        }
    }
}
