/*
 * Stand-in for a user's Blossom media server (the address a user types in a DM thread's media server sheet), which
 * can't be had here. On the StandIns front it does what a Blossom server does (BUD-01/BUD-02): `PUT /upload` with a
 * `Nostr` authorization (a kind-24242 "upload" event naming the blob's sha256) stores the body under its sha256 and
 * answers the blob descriptor; `GET /<sha256>` serves the blob back. It checks the event's shape, not its signature.
 */
package com.dalvitor.pyblock.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

object BlossomStandIn {
    /** Stored blobs by their hex sha256. */
    val blobs = ConcurrentHashMap<String, ByteArray>()

    /** Serves [host] (at the front's default port 443) and starts the front. */
    fun serve(host: String) {
        StandIns.route(host) { r -> answer(host, r) }
        StandIns.start()
    }

    private fun answer(host: String, r: RecordedRequest): MockResponse {
        val path = r.path?.substringBefore('?') ?: return MockResponse().setResponseCode(404)
        if (r.method == "PUT" && path == "/upload") {
            val bytes = r.body.readByteArray()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            if (!authorises(r.getHeader("Authorization"), sha)) {
                return MockResponse().setResponseCode(401).setHeader("X-Reason", "Upload not authorised")
            }
            blobs[sha] = bytes
            return MockResponse().setHeader("Content-Type", "application/json").setBody(buildJsonObject {
                put("url", "https://$host/$sha"); put("sha256", sha); put("size", bytes.size)
                put("type", r.getHeader("Content-Type") ?: "application/octet-stream")
                put("uploaded", System.currentTimeMillis() / 1000)
            }.toString())
        }
        val blob = if (r.method == "GET") blobs[path.removePrefix("/").substringBefore('.')] else null
        return blob?.let { MockResponse().setBody(okio.Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
    }

    /** A base64 kind-24242 upload event whose `x` tag names [sha]. */
    private fun authorises(header: String?, sha: String): Boolean {
        val ev = runCatching {
            Json.parseToJsonElement(String(Base64.getDecoder().decode(header!!.removePrefix("Nostr ").trim()))).jsonObject
        }.getOrNull() ?: return false
        val tags = ev["tags"]?.jsonArray?.map { t -> t.jsonArray.map { it.jsonPrimitive.content } }.orEmpty()
        return ev["kind"]?.jsonPrimitive?.int == 24242 && listOf("t", "upload") in tags && listOf("x", sha) in tags
    }
}
