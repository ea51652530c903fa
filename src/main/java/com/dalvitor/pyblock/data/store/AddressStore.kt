/*
 * Keeps the followed-address list in a StateFlow for the screens and mirrors each change to
 * SharedPreferences as a JSON list. Changes made before init only update the in-memory list.
 */
package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.model.TrackedAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The payout addresses the mining screens follow, in the order they were added; persisted. */
object AddressStore {
    private const val PREFS = "pyblock_addresses"
    private const val KEY = "tracked"

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(TrackedAddress.serializer())
    private var prefs: SharedPreferences? = null

    private val _addresses = MutableStateFlow<List<TrackedAddress>>(emptyList())
    val addresses: StateFlow<List<TrackedAddress>> = _addresses.asStateFlow()

    /** Wire persistence and load the stored list. Idempotent. */
    fun init(ctx: Context) {
        // Repeat calls return here, so a second init cannot reload the file over edits made since
        // the first load.
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { p ->
            _addresses.value = p.getString(KEY, null)
                ?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
                .orEmpty()
        }
    }

    /** Follows [address]; one already followed keeps its place and takes the new label. */
    @Synchronized
    fun add(address: String, label: String?) {
        val a = address.trim()
        if (a.isEmpty()) return
        // A blank label is stored as null: add(" x ", "  ") keeps TrackedAddress("x", null).
        val entry = TrackedAddress(a, label?.trim()?.takeIf { it.isNotEmpty() })
        val list = _addresses.value
        // A known address is replaced where it sits; a new one is appended at the end.
        save(if (list.any { it.address == a }) list.map { if (it.address == a) entry else it } else list + entry)
    }

    @Synchronized
    fun remove(address: String) {
        save(_addresses.value.filterNot { it.address == address })
    }

    private fun save(list: List<TrackedAddress>) {
        _addresses.value = list
        prefs?.edit()?.putString(KEY, json.encodeToString(serializer, list))?.apply()
    }
}
