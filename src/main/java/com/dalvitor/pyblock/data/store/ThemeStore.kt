package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalvitor.pyblock.ui.theme.PyPalettes

/**
 * The chosen accent palette ([PyPalettes]). Only free palettes stay chosen without the whale
 * tier: [enforce] puts a paid choice back to the free palette once the tier is known.
 */
object ThemeStore {

    private const val PREFS = "pyblock_theme"
    private const val KEY = "palette"

    @Volatile private var prefs: SharedPreferences? = null

    /** The stored choice; Compose-observable. */
    private var chosen: String by mutableStateOf(freeId())

    /** The palette id to draw with: the choice, or the first palette when it names none. */
    val effectivePaletteId: String get() = PyPalettes.byId(chosen).id

    /** Loads the stored choice. */
    fun init(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        chosen = p.getString(KEY, null) ?: freeId()
    }

    /** Choose palette [id]; a paid palette is taken only when [isWhale]. Returns whether it was taken. */
    fun select(id: String, isWhale: Boolean): Boolean {
        val palette = PyPalettes.all.firstOrNull { it.id == id } ?: return false
        if (!palette.free && !isWhale) return false
        store(palette.id)
        return true
    }

    /** Drops a paid choice back to the free palette when the device is not whale. */
    fun enforce(isWhale: Boolean) {
        if (!isWhale && !PyPalettes.byId(chosen).free) store(freeId())
    }

    private fun store(id: String) {
        chosen = id
        prefs?.edit()?.putString(KEY, id)?.apply()
    }

    private fun freeId(): String = PyPalettes.all.first { it.free }.id
}
