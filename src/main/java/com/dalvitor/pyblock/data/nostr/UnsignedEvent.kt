/*
 * Holds an event's fields before signing and serializes them as a JSON object carrying the derived
 * id but no signature.
 */
package com.dalvitor.pyblock.data.nostr

import org.json.JSONArray
import org.json.JSONObject

data class UnsignedEvent(val pubkey: String, val createdAt: Long, val kind: Int, val tags: List<List<String>>, val content: String) {
    /**
     * Recomputed from the fields on every read.
     */
    val id: String get() = Nostr.eventId(pubkey, createdAt, kind, tags, content)
    fun json(): String {
        val t = JSONArray()
        tags.forEach { row -> t.put(JSONArray().also { r -> row.forEach { r.put(it) } }) }
        return JSONObject().put("id", id).put("pubkey", pubkey).put("created_at", createdAt)
            .put("kind", kind).put("tags", t).put("content", content).toString()
    }
}
