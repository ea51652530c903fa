/*
 * Persists a map of string keys to read-up-to numbers as one JSON string. The preferences handle
 * is cached until forget clears it.
 */
package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.store.SecurePrefs
import org.json.JSONObject

object DmReadStore {

    private const val KEY = "read_up_to"

    @Volatile private var cached: SharedPreferences? = null

    fun forget() { cached = null }

    private fun prefs(ctx: Context): SharedPreferences =
        cached ?: SecurePrefs.open(ctx.applicationContext,
            "pyblock_dm_read_enc", "pyblock_dm_read", false).also { cached = it }

    /**
     * Any parse failure returns an empty map rather than a partial one.
     */
    fun load(ctx: Context): Map<String, Long> = runCatching {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyMap()
        val o = JSONObject(raw)
        val out = LinkedHashMap<String, Long>()
        for (k in o.keys()) out[k] = o.getLong(k)
        out
    }.getOrDefault(emptyMap())

    fun save(ctx: Context, readUpTo: Map<String, Long>) {
        // Failures while saving are silently dropped.
        runCatching {
            prefs(ctx).edit().putString(KEY, JSONObject(readUpTo).toString()).apply()
        }
    }
}
