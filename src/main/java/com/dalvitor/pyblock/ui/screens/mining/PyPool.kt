package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.ui.graphics.Color

/** Palette: one colour per stratum. */
object PyPool {
    /**
     * Packed ARGB values with a leading FF, so each is fully opaque. Any unlisted key falls back
     * to other.
     */
    val carousel = Color(0xFF7C5CFF)
    val other = Color(0xFF9B7BFF)
    val chirp = Color(0xFF5B7CFF)
    val sv2 = Color(0xFFA58CFF)
    val datum = Color(0xFFC9A6FF)
    val wavicles = Color(0xFFB89CFF)

    /** The stratum's signature colour ("tmpl" maps to Carousel). */
    fun color(key: String): Color = when (key.lowercase()) {
        "sv2" -> sv2
        "carousel", "tmpl" -> carousel
        "chirp" -> chirp
        "datum", "datum-pooled" -> datum
        "wavicles" -> wavicles
        else -> other
    }
}
