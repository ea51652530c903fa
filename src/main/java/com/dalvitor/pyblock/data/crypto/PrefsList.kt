package com.dalvitor.pyblock.data.crypto

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A list of [T] kept as JSON under one key of the app's preferences file [prefsName]. */
internal class PrefsList<T>(private val prefsName: String, item: KSerializer<T>) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(item)

    // The last list read or written, with the preferences it belongs to (a new app instance reads afresh).
    @Volatile private var cache: Pair<SharedPreferences, List<T>>? = null

    /** The stored list; empty when there is none or it cannot be read. Kept in memory once read. */
    fun read(ctx: Context): List<T> {
        val p = prefs(ctx)
        cache?.let { (from, list) -> if (from === p) return list }
        val list = p.getString(KEY, null)
            ?.let { raw -> runCatching { json.decodeFromString(serializer, raw) }.getOrNull() }
            ?: emptyList()
        cache = p to list
        return list
    }

    /** Replaces the stored list; false when it could not be written. */
    fun write(ctx: Context, list: List<T>): Boolean {
        val p = prefs(ctx)
        val ok = p.edit().putString(KEY, json.encodeToString(serializer, list)).commit()
        if (ok) cache = p to list
        return ok
    }

    /**
     * Replaces the first item [matches] accepts by [rename] of it, or appends [create]; the stored
     * item, or null when the list could not be written.
     */
    fun upsert(ctx: Context, matches: (T) -> Boolean, rename: (T) -> T, create: () -> T): T? {
        val list = read(ctx).toMutableList()
        val i = list.indexOfFirst(matches)
        val saved = if (i >= 0) rename(list[i]).also { list[i] = it } else create().also { list += it }
        return saved.takeIf { write(ctx, list) }
    }

    /** Drops every item [matches] accepts. */
    fun removeIf(ctx: Context, matches: (T) -> Boolean) {
        write(ctx, read(ctx).filterNot(matches))
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    private companion object { const val KEY = "list" }
}
