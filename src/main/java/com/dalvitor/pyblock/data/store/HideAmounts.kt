package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * HideAmounts — the "hide amounts" toggle for privacy. When on, the UI reads
 * amounts through [hide] (or [DOTS]) instead of showing them.
 *
 * Persisted here; Compose-observable so flipping it re-renders amount text live.
 */
object HideAmounts {

    const val DOTS = "•••"
    private const val KEY = "hide_amounts"
    private const val PREFS = "pyblock_prefs"

    private var prefs: SharedPreferences? = null

    /** True when amounts should be masked. Compose-observable. */
    var on: Boolean by mutableStateOf(false)
        private set

    /** Wire persistence. Idempotent. */
    fun init(ctx: Context) {
        // Later calls keep the in-memory state and do not reread the stored value.
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also {
            on = it.getBoolean(KEY, false)
        }
    }

    /** Flip + persist. */
    fun toggle(ctx: Context) {
        // Loads the stored value first; otherwise the flip would start from the default false and
        // could overwrite a stored true.
        if (prefs == null) init(ctx)
        on = !on
        // apply persists asynchronously; on updates immediately for Compose.
        prefs?.edit()?.putBoolean(KEY, on)?.apply()
    }

    /** Return [text] untouched, or the mask when hiding. */
    fun hide(text: String): String = if (on) DOTS else text
}
