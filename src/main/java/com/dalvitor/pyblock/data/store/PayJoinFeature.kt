package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The "Collaborative Send (beta)" switch. Off until the user turns it on; persisted. */
object PayJoinFeature {
    private const val PREFS = "pyblock_prefs"
    private const val KEY = "payjoin_enabled"

    private var prefs: SharedPreferences? = null

    /** Whether PayJoin sends and the consent host are offered. Compose-observable. */
    var enabled: Boolean by mutableStateOf(false)
        private set

    /** Wire persistence and load the stored switch. Idempotent. */
    fun init(ctx: Context) {
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also {
            enabled = it.getBoolean(KEY, false)
        }
    }

    fun set(on: Boolean) {
        enabled = on
        prefs?.edit()?.putBoolean(KEY, on)?.apply()
    }
}
