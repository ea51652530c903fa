package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The "arcade visuals" switch: CRT boot sweep, fanfares, glow, starfield and odometers. On by
 * default; persisted; Compose-observable so the effects follow the switch at once.
 */
object ArcadeStore {

    private const val PREFS = "pyblock_arcade"
    private const val KEY = "visuals"

    @Volatile private var prefs: SharedPreferences? = null

    /** True while the arcade effects are drawn. */
    var visualsEnabled: Boolean by mutableStateOf(true)
        private set

    /** Loads the stored switch. */
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also {
            visualsEnabled = it.getBoolean(KEY, true)
        }
    }

    /** Flip the switch and persist it. */
    fun setVisuals(on: Boolean) {
        visualsEnabled = on
        prefs?.edit()?.putBoolean(KEY, on)?.apply()
    }
}
