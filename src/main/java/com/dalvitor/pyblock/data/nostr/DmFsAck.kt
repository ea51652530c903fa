/*
 * Builds and parses read-ack texts and decides whether a received message should be acked. text
 * keeps at most MAX_IDS lowercase 64-character hex ids and returns null when none remain, and ids
 * reads the ack= parameter from the &-separated list.
 */
package com.dalvitor.pyblock.data.nostr

// Read-ack text: "pyblock:read?ack=<id>,..." carrying the ids of the messages it acknowledges.
object DmFsAck {
    const val PREFIX = "pyblock:read?ack="
    const val WINDOW_S = 90000L
    const val MAX_IDS = 64
    /** Settle time in seconds before acking. */
    const val SETTLE_S = 2L
    private fun hex64(x: String) = x.length == 64 && x.all { it in '0'..'9' || it in 'a'..'f' }
    fun text(ids: List<String>): String? =
        ids.filter(::hex64).take(MAX_IDS).takeIf { it.isNotEmpty() }?.joinToString(",", prefix = PREFIX)
    fun ids(text: String): List<String>? {
        if (!text.startsWith("pyblock:read?")) return null
        return text.removePrefix("pyblock:read?").split("&")
            .firstOrNull { it.startsWith("ack=") }?.removePrefix("ack=")
            ?.split(",")?.filter(::hex64)?.take(MAX_IDS)
    }
    fun wanted(text: String, rumorAt: Long, now: Long): Boolean {
        if (text.startsWith("pyblock:read?") || text.startsWith("pyblock:dmfs?")) return false
        // Acks only messages within WINDOW_S of now; read-ack and dmfs control texts are never
        // acked.
        return now - rumorAt <= WINDOW_S
    }
}
