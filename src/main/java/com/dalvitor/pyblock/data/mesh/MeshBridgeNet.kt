/*
 * Publishes events to relays and runs one-shot relay queries. `post` canonicalizes an event, sends
 * it once through `WrapSender` and reduces the outcome to accepted, rejected or retryable. `query`
 * opens a WebSocket on the shared client, sends a `REQ` with the caller's filter and collects
 * `EVENT` payloads. Collection stops at `EOSE` or `CLOSED`, a socket failure or a 20 s timeout,
 * and the socket is then closed.
 */
package com.dalvitor.pyblock.data.mesh

import com.dalvitor.pyblock.data.nostr.WrapSender
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Relay network transport for the mesh bridge.
 */
object MeshBridgeNet {

    /**
     * A read timeout of 0 disables it, so quiet subscriptions stay open and `query` bounds the
     * wait itself.
     */
    private val base = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /** 0 accepted or duplicate · 1 invalid or permanently rejected · null transient or unknown failure. */
    suspend fun post(url: String, eventJson: String, id: String): Int? {
        // An event that fails canonicalization returns 1 without any network call.
        val canon = MeshHardening.canonicalEvent(eventJson) ?: return 1
        val r = WrapSender.once(url, canon, id)
        return when {
            // A rejection reading "duplicate…" counts as accepted, because the relay already holds
            // the event.
            r.ok || r.message.startsWith("duplicate") -> 0
            // An empty message never counts as permanent, so it falls through to null.
            r.message.isNotEmpty() && !WrapSender.isTransient(r) -> 1
            else -> null
        }
    }

    suspend fun query(url: String, filter: String): List<String>? {
        // Random start delay of up to 3 s before opening the socket
        delay((0..3000L).random())
        val out = mutableListOf<String>()
        var opened = false
        // Only the first completion counts: true for `EOSE` or `CLOSED`, false for a failure.
        val latch = CompletableDeferred<Boolean>()
        val ws = try {
            base.newWebSocket(Request.Builder().url(url).build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        opened = true
                        webSocket.send("""["REQ","b",$filter]""")
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        val arr = runCatching {
                            Json.parseToJsonElement(text) as? JsonArray
                        }.getOrNull() ?: return
                        val kind = arr.getOrNull(0)?.jsonPrimitive?.content ?: return
                        when (kind) {
                            "EVENT" -> if (arr.size >= 3 && out.size < 256) {
                                synchronized(out) { out.add(arr[2].toString()) }
                            }
                            "EOSE", "CLOSED" -> latch.complete(true)
                        }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        latch.complete(false)
                    }
                })
        } catch (_: Throwable) { return null }
        try {
            // On timeout, the result counts as successful if the socket was opened
            val ok = withTimeoutOrNull(20_000) { latch.await() } ?: opened
            if (ok) return synchronized(out) { out.toList() }
            return null
        } finally {
            // Code 1000 is a normal closure, and errors from closing are discarded.
            runCatching { ws.close(1000, null) }
        }
    }
}
