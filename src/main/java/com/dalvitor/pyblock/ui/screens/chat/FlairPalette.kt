package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.ui.graphics.Color

/**
 * Closed palette of flair accent colors: eight named accents. A flair tag carries only a name and
 * MUST resolve against this palette — any unknown value is dropped.
 */
object FlairPalette {
    /**
     * Lookup matches names exactly and case-sensitively, so "Magenta" finds no accent; if a name
     * appeared twice, the first entry would win.
     */
    val entries: List<Pair<String, Color>> = listOf(
        "magenta" to Color(0xFFFF40A6),
        "cyan" to Color(0xFF33E6F2),
        "yellow" to Color(0xFFFFD933),
        "green" to Color(0xFF4DF273),
        "orange" to Color(0xFFFF8C26),
        "red" to Color(0xFFFF4D40),
        "violet" to Color(0xFFB373FF),
        "white" to Color(0xFFF2F2F2),
    )

    /** The accent for a flair name, or null if it isn't a palette tag. */
    fun color(key: String?): Color? =
        if (key == null) null else entries.firstOrNull { it.first == key }?.second
}
