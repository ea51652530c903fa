package com.dalvitor.pyblock.data.wallet

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Persists the *failure* verdict reached about a send, keyed by original txid, plus the time each
 * txid first landed in UNKNOWN. Both live in their own SharedPreferences container.
 */
object SendStatusStore {

    enum class Reason {
        /** The original tx was never seen. */
        NEVER_SEEN,
    }

    /** Auto re-check horizon for failed sends. */
    const val RECHECK_FAILED_MS = 72L * 60 * 60 * 1000 // 72h

    /**
     * @property tipAt chain tip height recorded with the verdict. `0` when not recorded
     *  (default for stored failures that lack the field).
     */
    data class Failed(
        val txid: String,
        val walletId: String,
        val net: Long,
        val reason: Reason,
        val atSec: Long,
        val tipAt: Int = 0,
    )

    private const val PREFS = "pyblock_send_status"
    private const val K_FAILED = "failed_v1"
    private const val K_UNKNOWN = "unknown_since_v1"

    private val _failed = MutableStateFlow<Map<String, Failed>>(emptyMap())
    val failed: StateFlow<Map<String, Failed>> = _failed.asStateFlow()

    /** Set once by [ensureLoaded] (under `synchronized(this)`) so the disk snapshot is read only once
     *  and never overwrites a failure marked afterwards. */
    @Volatile
    private var loaded = false

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        loaded = true // set FIRST so the guard holds even if parsing below fails or returns early
        val raw = prefs(ctx).getString(K_FAILED, null) ?: return
        // If the stored text is not a JSON object at all, every failure is dropped from memory and
        // the map starts empty.
        _failed.value = runCatching {
            val json = JSONObject(raw)
            buildMap {
                for (k in json.keys()) {
                    // A malformed entry is skipped on its own while the other entries still load.
                    // An unknown reason name falls back to NEVER_SEEN.
                    runCatching {
                        val o = json.getJSONObject(k)
                        put(
                            k,
                            Failed(
                                txid = k,
                                walletId = o.getString("w"),
                                net = o.getLong("n"),
                                reason = runCatching { Reason.valueOf(o.getString("r")) }
                                    .getOrDefault(Reason.NEVER_SEEN),
                                atSec = o.getLong("a"),
                                // Absent → 0.
                                tipAt = o.optInt("t", 0),
                            ),
                        )
                    }
                }
            }
        }.getOrDefault(emptyMap())
    }

    /** The recorded failure verdict for [txid], or null when the send is not marked failed. */
    fun failure(ctx: Context, txid: String): Failed? = ensureLoaded(ctx).let { _failed.value[txid] }

    fun failedTxids(ctx: Context): Set<String> = ensureLoaded(ctx).let { _failed.value.keys }

    /** Record a failure verdict and clear any interim unknown bookkeeping for it (terminal state).
     *  Merges into the live flow before saving it whole. */
    @Synchronized
    fun markFailed(ctx: Context, f: Failed) {
        ensureLoaded(ctx)
        // Replacing the map instead of mutating it makes the StateFlow emit. A later verdict for
        // the same txid overwrites the earlier one.
        _failed.value = _failed.value + (f.txid to f)
        saveFailed(ctx)
        // Runs after the failure is saved, so an interruption between the two leaves a stale
        // unknown entry rather than a lost verdict.
        clearUnknown(ctx, f.txid)
    }

    /** Drop a failure verdict, if one is recorded for [txid]. */
    @Synchronized
    fun clearFailed(ctx: Context, txid: String) {
        ensureLoaded(ctx)
        // Nothing is written when no verdict is recorded for txid.
        if (_failed.value.containsKey(txid)) {
            _failed.value = _failed.value - txid
            saveFailed(ctx)
        }
    }

    /** Synchronous write-through from the live flow. */
    private fun saveFailed(ctx: Context) {
        val json = JSONObject()
        for (f in _failed.value.values) {
            json.put(
                f.txid,
                JSONObject()
                    .put("w", f.walletId)
                    .put("n", f.net)
                    .put("r", f.reason.name)
                    .put("a", f.atSec)
                    // Persist the tip marker (0 when not recorded).
                    .put("t", f.tipAt),
            )
        }
        // commit() writes before returning, unlike the apply() used for unknown bookkeeping, so
        // the verdict is on disk before clearUnknown runs.
        prefs(ctx).edit().putString(K_FAILED, json.toString()).commit()
    }

    // ── Unknown bookkeeping (persisted) ────────────────
    // Cleared on [markFailed].

    /** When this txid first landed in UNKNOWN, or null if never recorded. */
    @Synchronized
    fun unknownSince(ctx: Context, txid: String): Long? {
        val raw = prefs(ctx).getString(K_UNKNOWN, null) ?: return null
        // A zero, negative or missing value reads as null, and so does unparseable stored text.
        return runCatching { JSONObject(raw).optLong(txid, -1L).takeIf { it > 0 } }.getOrNull()
    }

    /** Set the unknown-since baseline for [txid] (epoch ms). Overwrites on every call. */
    @Synchronized
    fun setUnknownSince(ctx: Context, txid: String, ms: Long) {
        val raw = prefs(ctx).getString(K_UNKNOWN, null)
        // Unparseable stored text is replaced by a fresh object, so the baselines of every other
        // txid are lost on this write.
        val json = runCatching { JSONObject(raw ?: "{}") }.getOrElse { JSONObject() }
        json.put(txid, ms)
        prefs(ctx).edit().putString(K_UNKNOWN, json.toString()).apply()
    }

    /** Remove unknown-since bookkeeping for [txid]. */
    @Synchronized
    fun clearUnknown(ctx: Context, txid: String) {
        val raw = prefs(ctx).getString(K_UNKNOWN, null) ?: return
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (!obj.has(txid)) return
        obj.remove(txid)
        prefs(ctx).edit().putString(K_UNKNOWN, obj.toString()).apply()
    }
}
