package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import java.security.SecureRandom

// Defender identity kept in SharedPreferences: a random handle and the shareable name.
object DefenderStore {
    private const val PREFS = "pyblock.defender"
    /**
     * init must run before getHandle or setName, or lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences

    // Observable shareable name for UI recomposition.
    private val playerNameState = mutableStateOf("")
    val playerName: String get() = playerNameState.value
    private fun setPlayerName(s: String) { playerNameState.value = s }

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        setPlayerName(prefs.getString("name", "") ?: "")
    }

    /** Stable random handle, created once and then persisted. */
    fun getHandle(): String {
        prefs.getString("handle", null)?.let { return it }
        // Eight random bytes give a 16-character lowercase hex handle.
        val b = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val h = b.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("handle", h).apply()
        return h
    }

    /**
     * The observable name updates immediately, while apply writes to disk asynchronously.
     */
    fun setName(name: String) {
        setPlayerName(name)
        prefs.edit().putString("name", name).apply()
    }
}
