package com.dalvitor.pyblock.data.nostr

import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Fetches BlockList (30000) events signed by the official
 * moderation pubkey.
 */
object ModerationFetch {
    /**
     * This timeout applies per relay and runs from connection start.
     */
    private const val TIMEOUT_S = 15L
    /**
     * A daemon thread won't keep the process alive just to run pending closes.
     */
    private val closer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "moderation-fetch").apply { isDaemon = true }
    }
    /**
     * Only computeId is used, so this gate's cache stays empty.
     */
    private val gate = EventGate()

    // Authored by the official pubkey, canonical id and valid signature.
    private fun signedBy(ev: NostrEvent, official: String): Boolean =
        ev.pubkey.equals(official, ignoreCase = true) &&
            runCatching { gate.computeId(ev) == ev.id.lowercase() && Nostr.verify(ev) }.getOrDefault(false)

    /**
     * [onEvent] is invoked for every received kind-30000 event.
     * Unparseable frames are ignored, one relay failing doesn't block
     * the others. A relay is treated as closed after EOSE/CLOSED or
     * after [TIMEOUT_S].
     */
    fun fetch(client: OkHttpClient, relays: List<String>, official: String, onEvent: (NostrEvent) -> Unit) {
        // Sockets open in parallel and fetch returns at once. onEvent runs later on OkHttp
        // threads.
        for (relay in relays) {
            // Random per-request subscription id; frames for other ids are ignored.
            val subId = "mod-" + java.lang.Long.toHexString(SecureRandom().nextLong() ushr 32)
            val req = """["REQ","$subId",${ModerationList.filterJson(official)}]"""
            // A relay whose URL or socket setup throws is skipped.
            val ws = runCatching {
                client.newWebSocket(Request.Builder().url(relay).build(), object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        webSocket.send(req)
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // End of stored events or a closed subscription ends this read.
                        if (text.startsWith("[\"EOSE\"") || text.startsWith("[\"CLOSED\"")) {
                            webSocket.close(1000, null); return
                        }
                        // Oversized frames are dropped before parsing to bound JSON work.
                        if (!text.startsWith("[\"EVENT\"") || text.length > 1_000_000) return
                        val ev = runCatching {
                            val arr = Json.parseToJsonElement(text).jsonArray
                            // Trust only THIS connection's subscription.
                            if (arr.size < 3 || arr[1].jsonPrimitive.content != subId) return@runCatching null
                            ModerationList.decodeEvent(arr[2].toString())
                        }.getOrNull() ?: return
                        // A failing callback must not stop this relay's remaining events.
                        if (ev.kind == 30000 && signedBy(ev, official)) runCatching { onEvent(ev) }
                    }
                })
            }.getOrNull() ?: continue
            // Close the socket on schedule even if the relay stays silent.
            closer.schedule({ ws.cancel() }, TIMEOUT_S, TimeUnit.SECONDS)
        }
    }
}
