package com.dalvitor.pyblock.ui.screens.mining

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-wide mining-hub state: the selected [Segment] and the [refreshTick]. */
object MiningModel {

    /** The five views: POOL, WAVICLES, CHIRP, CAROUSEL, SV2. */
    enum class Segment(val key: String) {
        POOL("pool"), WAVICLES("wavicles"), CHIRP("chirp"), CAROUSEL("carousel"), SV2("sv2");
        /**
         * Input is lowercased before matching, so "POOL" finds POOL; null or unknown keys give
         * null.
         */
        companion object { fun of(k: String?) = entries.firstOrNull { it.key == k?.lowercase() } }
    }

    private const val PREFS = "pyblock.mining"

    private val _segment = MutableStateFlow(Segment.POOL)
    /** The selected view, persisted in shared preferences. */
    val segment: StateFlow<Segment> = _segment.asStateFlow()

    private val _tick = MutableStateFlow(0)
    /** Bumped on each global refresh by [bumpRefresh]. */
    val refreshTick: StateFlow<Int> = _tick.asStateFlow()

    @Volatile private var loaded = false

    fun load(ctx: Context) {
        if (loaded) return
        // Later calls return early, even with a different context.
        loaded = true
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unrecognised stored key keeps the POOL default.
        Segment.of(p.getString("segment", null))?.let { _segment.value = it }
    }

    fun select(ctx: Context, s: Segment) {
        // Reselecting the current view writes nothing to preferences.
        if (_segment.value == s) return
        _segment.value = s
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putString("segment", s.key) }
    }

    fun bumpRefresh() { _tick.value = _tick.value + 1 }
}
