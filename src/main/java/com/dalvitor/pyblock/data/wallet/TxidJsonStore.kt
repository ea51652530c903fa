package com.dalvitor.pyblock.data.wallet

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared backing store for txid-keyed JSON-object maps, each kept as a
 * single JSON string under [key] in its own shared preferences.
 */
internal class TxidJsonStore(
    private val prefsName: String,
    private val key: String,
) {
    @Volatile private var loaded = false

    fun load(ctx: Context): Map<String, JSONObject> {
        val prefs: SharedPreferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // An absent key yields an empty map, not an error.
        val raw = prefs.getString(key, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            // Entries whose value is not a JSON object are skipped, not rejected.
            obj.keys().asSequence()
                .mapNotNull { txid -> obj.optJSONObject(txid)?.let { txid to it } }
                .toMap()
        } catch (e: Exception) {
            // Corrupt blob: set it aside under a separate key, start empty,
            // so fresh saves work.
            prefs.edit().putString("$key.corrupt", raw).remove(key).apply()
            // The put above overwrites any copy set aside earlier.
            emptyMap()
        }
    }

    @Throws(JSONException::class)
    fun save(ctx: Context, m: Map<String, JSONObject>) {
        val o = JSONObject()
        // The whole map replaces the stored blob, so callers must pass every row, not only
        // changes.
        for ((txid, obj) in m) o.put(txid, obj)
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit().putString(key, o.toString()).apply()
    }

    /** True exactly once per instance; callers run their ensureLoaded under it. */
    fun once(): Boolean = synchronized(this) {
        // loaded flips before the caller loads, so the load runs at most once even if it throws.
        if (loaded) false else { loaded = true; true }
    }
}
