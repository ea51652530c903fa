package com.dalvitor.pyblock.data.wallet

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * A user's personal label for a transaction, keyed by txid and persisted
 * in its own shared preferences.
 */
object TxLabelStore {

    private val store = TxidJsonStore("pyblock_tx_labels", "labels_v1")

    /** Maximum stored label length. */
    const val MAX_LEN = 80

    private val _labels = MutableStateFlow<Map<String, String>>(emptyMap())
    val labels: StateFlow<Map<String, String>> = _labels.asStateFlow()

    @Synchronized
    fun ensureLoaded(ctx: Context) {
        // Disk is read once per process; after that the in-memory map is the source.
        if (!store.once()) return
        _labels.value = store.load(ctx.applicationContext).mapNotNull { (txid, obj) ->
            val label = obj.optString("l")
            if (label.isBlank()) null else txid to label
        }.toMap()
    }

    fun get(txid: String): String? = _labels.value[txid]

    /** Blank or whitespace-only clears the label. Write-through to disk. */
    fun set(ctx: Context, txid: String, label: String) {
        ensureLoaded(ctx) // a cold set must load first, or the save would drop the persisted rows
        // "  rent  " is stored as "rent"; longer input is cut to MAX_LEN characters.
        val clean = label.trim().take(MAX_LEN)
        // One lock covers update and save, so each save writes the map just produced and saves
        // follow update order.
        synchronized(this) {
            _labels.value = if (clean.isEmpty()) _labels.value - txid else _labels.value + (txid to clean)
            store.save(
                ctx.applicationContext,
                _labels.value.mapValues { (_, v) -> JSONObject().put("l", v) },
            )
        }
    }
}
