package com.dalvitor.pyblock.data.nostr

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** peer → BIP47 payment code. */
class PaynymBindings {
    private val bound = LinkedHashMap<String, String>()

    /**
     * Record peer→code. Returns false (and changes nothing) if the code is
     * already bound to a different peer; otherwise the peer's binding is set
     * or overwritten.
     */
    @Synchronized
    fun bind(peer: String, code: String): Boolean {
        val owner = bound.entries.firstOrNull { it.value == code }?.key
        if (owner != null && owner != peer) return false
        bound[peer] = code
        return true
    }

    @Synchronized fun codeOf(peer: String): String? = bound[peer]
    @Synchronized fun peerOf(code: String): String? = bound.entries.firstOrNull { it.value == code }?.key
    /**
     * Returns a copy taken under the lock.
     */
    @Synchronized fun all(): Map<String, String> = LinkedHashMap(bound)
    @Synchronized fun encode(): String = JsonObject(bound.mapValues { JsonPrimitive(it.value) }).toString()
    @Synchronized fun decode(s: String) {
        // Clears first, so when jsonObj yields null the map is left empty, not unchanged.
        bound.clear()
        val o = jsonObj(s) ?: return
        // Non-primitive values are skipped, and codes are not checked for other owners here.
        for ((peer, raw) in o) runCatching { bound[peer] = raw.jsonPrimitive.content }
    }
}
