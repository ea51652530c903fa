package com.dalvitor.pyblock.data.crypto

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A list of [T] kept as JSON under one key of the app's preferences file [prefsName]. */
internal class PrefsList<T>(private val prefsName: String, item: KSerializer<T>) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(item)

    /** The stored list; empty when there is none or it cannot be read. */
    fun read(ctx: Context): List<T> {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    /** Replaces the stored list; false when it could not be written. */
    fun write(ctx: Context, list: List<T>): Boolean =
        prefs(ctx).edit().putString(KEY, json.encodeToString(serializer, list)).commit()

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
