package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The ricochet sends, newest first, in a sealed file (they hold the hop keys). [unreadable] is set when the file
 * exists but can't be opened, so the screens can say so instead of showing an empty history.
 */
object RicochetHistory {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(RicochetRecord.serializer())
    private val _records = MutableStateFlow<List<RicochetRecord>>(emptyList())
    private val _unreadable = MutableStateFlow(false)
    @Volatile private var loaded = false

    val records: StateFlow<List<RicochetRecord>> = _records.asStateFlow()
    val unreadable: StateFlow<Boolean> = _unreadable.asStateFlow()

    private fun file(ctx: Context) = SealedFile(ctx.applicationContext, "ricochet_history", "ricochet_history")

    /** Reads the history once per process. */
    @Synchronized
    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        loaded = true
        val f = file(ctx)
        val exists = java.io.File(ctx.applicationContext.noBackupFilesDir, "ricochet_history").exists()
        val list = f.read()?.let { runCatching { json.decodeFromString(serializer, String(it)) }.getOrNull() }
        _unreadable.value = exists && list == null
        _records.value = list ?: emptyList()
    }

    /** The sends that are neither complete nor swept: their hop keys may still hold coins. */
    fun incomplete(ctx: Context): List<RicochetRecord> {
        ensureLoaded(ctx)
        return _records.value.filter { !it.isComplete && it.status != "swept" }
    }

    /** Records a new ricochet send. */
    fun add(ctx: Context, r: RicochetRecord) = update(ctx) { listOf(r) + it.filterNot { x -> x.id == r.id } }

    /** The send [id] stopped at transaction [atTx], for [reason] (null: no explorer answered). */
    fun markFailed(ctx: Context, id: String, atTx: Int, reason: String?) =
        update(ctx) { l -> l.map { if (it.id == id) it.copy(status = "failed", failedAtTx = atTx, reason = reason) else it } }

    /** Every transaction of send [id] went out. */
    fun markComplete(ctx: Context, id: String) =
        update(ctx) { l -> l.map { if (it.id == id) it.copy(status = "complete", failedAtTx = null, reason = null) else it } }

    /** The stuck coins of send [id] were swept back in [txid]. */
    fun markSwept(ctx: Context, id: String, txid: String) =
        update(ctx) { l -> l.map { if (it.id == id) it.copy(status = "swept", sweepTxid = txid) else it } }

    @Synchronized
    private fun update(ctx: Context, f: (List<RicochetRecord>) -> List<RicochetRecord>) {
        ensureLoaded(ctx)
        // An unreadable file is not overwritten: its records may still be recovered.
        if (_unreadable.value) return
        val next = f(_records.value)
        if (file(ctx).write(json.encodeToString(serializer, next).toByteArray())) _records.value = next
    }
}
