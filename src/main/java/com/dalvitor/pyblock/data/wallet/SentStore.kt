/*
 * Keeps sent records by txid in a StateFlow map and persists them through a TxidJsonStore as JSON
 * objects with short keys. ensureLoaded fills the flow from disk, and add merges one record and
 * saves the whole map. get reads only the flow, so it returns null until ensureLoaded or add has
 * run.
 */
package com.dalvitor.pyblock.data.wallet

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * What was sent per txid.
 * Stored as `{txid -> SentRecord}` JSON in SharedPreferences.
 */
object SentStore {

    private val store = TxidJsonStore("pyblock_sent", "records_v1")

    private val _records = MutableStateFlow<Map<String, SentRecord>>(emptyMap())
    val records: StateFlow<Map<String, SentRecord>> = _records.asStateFlow()

    @Synchronized
    fun ensureLoaded(ctx: Context) {
        // Loading goes ahead only when once() returns true.
        if (!store.once()) return
        // An entry that lacks "to" or "amt" throws inside runCatching and is dropped alone. A
        // missing "cv" falls back to the recipient, and a blank "cn" becomes null.
        _records.value = store.load(ctx.applicationContext).mapNotNull { (txid, o) ->
            runCatching {
                txid to SentRecord(
                    txid = txid,
                    walletId = o.optString("w"),
                    recipient = o.getString("to"),
                    amountSats = o.getLong("amt"),
                    sentMax = o.optBoolean("max"),
                    contactValue = o.optString("cv", o.getString("to")),
                    contactName = o.optString("cn", "").ifBlank { null },
                    atSec = o.optLong("at"),
                )
            }.getOrNull()
        }.toMap()
    }

    fun get(txid: String): SentRecord? = _records.value[txid]

    fun add(ctx: Context, r: SentRecord) {
        ensureLoaded(ctx)
        synchronized(this) {
            // A repeated txid replaces the earlier record.
            _records.value = _records.value + (r.txid to r)
            // A null contactName is written as "", which loading turns back into null.
            store.save(ctx.applicationContext, _records.value.mapValues { (_, v) ->
                JSONObject()
                    .put("w", v.walletId)
                    .put("to", v.recipient)
                    .put("amt", v.amountSats)
                    .put("max", v.sentMax)
                    .put("cv", v.contactValue)
                    .put("cn", v.contactName ?: "")
                    .put("at", v.atSec)
            })
        }
    }
}
