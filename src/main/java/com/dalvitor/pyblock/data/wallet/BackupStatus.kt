/*
 * Keeps the set of wallet ids marked as backed up, saved in app-private SharedPreferences and
 * mirrored in a StateFlow for observers. It loads lazily once, and both markBackedUp and
 * notBackedUp load it first, so callers need no setup call.
 */
package com.dalvitor.pyblock.data.wallet

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BackupStatus {

    private const val PREFS = "pyblock_backup_status"
    private const val KEY = "backed_up_ids"

    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    @Volatile
    private var loaded = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        // The stored set is copied with toSet rather than kept as returned; a missing key gives an
        // empty set.
        _ids.value = prefs(ctx).getStringSet(KEY, emptySet())?.toSet() ?: emptySet()
        loaded = true
    }

    @Synchronized
    fun markBackedUp(ctx: Context, walletIds: Collection<String>) {
        ensureLoaded(ctx)
        val updated = _ids.value + walletIds
        // Adding only ids already present leaves an equal set, so nothing is written or emitted.
        if (updated == _ids.value) return
        prefs(ctx).edit().putStringSet(KEY, HashSet(updated)).apply()
        _ids.value = updated
    }

    /** Returns the wallets whose ids have not been marked as backed up. */
    fun notBackedUp(ctx: Context, wallets: List<VanityWallet>): List<VanityWallet> {
        ensureLoaded(ctx)
        return wallets.filter { it.id !in _ids.value }
    }
}
