/*
 * Keeps display names per pubkey in a process-wide cache, loaded lazily from one JSON string in
 * SharedPreferences. remember cleans a name, stores it, evicts the oldest entries and writes the
 * whole map back. all returns a cleaned copy, and forget drops the cache so the next call re-reads
 * storage.
 */
package com.dalvitor.pyblock.data.nostr

import android.content.Context
import org.json.JSONObject

/** Display names remembered per pubkey, kept in SharedPreferences. */
object ChatNames {
    private const val PREFS = "pyblock_chat_names"
    private const val KEY = "names_v1"
    private const val MAX = 500

    @Volatile private var cache: LinkedHashMap<String, String>? = null

    fun forget() {
        cache = null
    }

    fun sanitize(name: String): String {
        val out = StringBuilder()
        var i = 0
        var chars = 0
        // Only kept code points count toward 32, so names that are long but contain control
        // characters still yield up to 32 visible ones; trimming happens afterwards and may
        // shorten the result.
        while (i < name.length && chars < 32) {
            val cp = name.codePointAt(i)
            i += Character.charCount(cp)
            val type = Character.getType(cp)
            if (type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt() ||
                type == Character.LINE_SEPARATOR.toInt() || type == Character.PARAGRAPH_SEPARATOR.toInt()
            ) {
                continue
            }
            out.appendCodePoint(cp)
            chars++
        }
        return out.toString().trim()
    }

    private fun load(ctx: Context): LinkedHashMap<String, String> {
        cache?.let { return it }
        val map = LinkedHashMap<String, String>()
        // Missing or malformed stored JSON leaves the map empty, and that empty map is still
        // cached.
        runCatching {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY, null) ?: "{}"
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = obj.optString(key)
            }
        }
        cache = map
        return map
    }

    fun remember(ctx: Context, pubkey: String, name: String) {
        val clean = sanitize(name)
        if (pubkey.length != 64 || clean.isEmpty()) return
        synchronized(this) {
            val map = load(ctx)
            if (map[pubkey] == clean) return
            // Removing before re-inserting moves the pubkey to the end of insertion order, so
            // eviction below drops the least recently changed names first.
            map.remove(pubkey)
            map[pubkey] = clean
            while (map.size > MAX) {
                val first = map.keys.first()
                map.remove(first)
            }
            runCatching {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY, JSONObject(map as Map<*, *>).toString())
                    .apply()
            }
        }
    }

    fun all(ctx: Context): Map<String, String> = synchronized(this) {
        load(ctx).entries.mapNotNull { (k, v) ->
            val clean = sanitize(v)
            // Stored entries are cleaned and checked again on read, so nothing in storage that
            // fails these checks reaches callers.
            if (k.length == 64 && clean.isNotEmpty()) k to clean else null
        }.toMap()
    }
}
