package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Node Defender lives. The server owns the balance; this keeps the newest balance it confirmed,
 * persisted, so the game can show it offline.
 */
object LivesStore {
    private const val PREFS = "pyblock.lives"

    private var prefs: SharedPreferences? = null

    /** Lives the server last confirmed; null until it has. Compose-observable. */
    var lives: Int? by mutableStateOf(null)
        private set

    /** Server time (epoch seconds) of the answer [lives] came from. */
    private var asOf = 0L

    /** Wire persistence and load the stored balance. Idempotent. */
    fun init(ctx: Context) {
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also {
            if (it.contains("lives")) lives = it.getInt("lives", 0)
            asOf = it.getLong("as_of", 0L)
        }
    }

    /**
     * Adopt the balance of a server answer stamped [serverTime]. An answer without a balance,
     * with a negative one, or older than the one already adopted changes nothing, so a late reply
     * can't bring back lives already spent.
     */
    @Synchronized
    fun reconcile(balance: Int?, serverTime: Long) {
        if (balance == null || balance < 0 || serverTime < asOf) return
        lives = balance
        asOf = serverTime
        prefs?.edit()?.putInt("lives", balance)?.putLong("as_of", serverTime)?.apply()
    }
}
