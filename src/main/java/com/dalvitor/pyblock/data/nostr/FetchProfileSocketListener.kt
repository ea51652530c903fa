/*
 * Fetches one Nostr profile over a websocket. On open, it asks for the author's kind-0 event. The
 * first verified match, end of stored events, closure or failure completes the shared deferred,
 * and later completions have no effect.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.coroutines.CompletableDeferred

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

internal class FetchProfileSocketListener(
    private val pubkey: String,
    private val done: CompletableDeferred<NostrClient.ProfilePreview?>,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Limit 1 asks only for the latest metadata event.
        val req = JSONArray().put("REQ").put("import-k0")
            .put(JSONObject().put("kinds", JSONArray().put(0))
                .put("authors", JSONArray().put(pubkey)).put("limit", 1))
        webSocket.send(req.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Frames that aren't JSON arrays are dropped.
        val msg = runCatching { JSONArray(text) }.getOrNull() ?: return
        when (msg.optString(0)) {
            "EVENT" -> {
                val ev = msg.optJSONObject(2)?.let { GiftWrap.parseEvent(it.toString()) }
                    ?: return
                // Other kinds, authors or bad signatures are skipped, so EOSE can still complete
                // with null.
                if (ev.kind != 0 || ev.pubkey != pubkey || !Nostr.verify(ev)) return
                val json = runCatching { JSONObject(ev.content) }.getOrNull()
                // A non-blank display_name wins over name. The name is cut to 64 chars, and a
                // picture is kept only if it starts with https.
                val name = json?.optString("display_name")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("name")?.takeIf { it.isNotBlank() }
                done.complete(NostrClient.ProfilePreview(
                    name?.take(64),
                    json?.optString("picture")?.takeIf { it.startsWith("https://") },
                ))
            }
            "EOSE", "CLOSED" -> done.complete(null)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { done.complete(null) }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { done.complete(null) }
}
