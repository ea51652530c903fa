package com.dalvitor.pyblock.data.nostr

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray

/**
 * Hands one signed event (a gift wrap) to relays other than the primary: a short-lived socket per
 * relay that sends the EVENT and waits for the relay's OK. Each relay has a [WrapBucket] budget.
 */
object WrapSender {
    /** A relay's answer: accepted, and its message (empty when there was no answer). */
    data class Result(val ok: Boolean, val message: String)

    private const val TIMEOUT_MS = 15_000L

    private val http = OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).build()
    private val bucket = WrapBucket()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sends [eventJson] to each of [relays] the budget allows, without waiting. */
    fun send(relays: List<String>, eventJson: String, id: String) {
        val nowMs = System.currentTimeMillis()
        for (u in relays) if (bucket.take(u, nowMs)) scope.launch { once(u, eventJson, id) }
    }

    /** Sends [eventJson] to [url] once and returns the relay's OK for [id]. */
    suspend fun once(url: String, eventJson: String, id: String): Result {
        val answer = CompletableDeferred<Result>()
        val ws = runCatching {
            http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("[\"EVENT\",$eventJson]")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val a = runCatching { JSONArray(text) }.getOrNull() ?: return
                    if (a.optString(0) == "OK" && a.optString(1) == id) {
                        answer.complete(Result(a.optBoolean(2), a.optString(3)))
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    answer.complete(Result(false, ""))
                }
            })
        }.getOrNull() ?: return Result(false, "")
        return try {
            withTimeoutOrNull(TIMEOUT_MS) { answer.await() } ?: Result(false, "")
        } finally {
            ws.close(1000, null)
        }
    }

    /** Whether a refusal may pass on a later try: no answer, rate limits, relay errors, auth. */
    fun isTransient(r: Result): Boolean = !r.ok && (r.message.isEmpty() ||
        listOf("rate-limited", "error", "auth-required").any { r.message.startsWith(it) })
}
