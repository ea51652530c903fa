package com.dalvitor.pyblock.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The selectable palettes; only uv is free. Unknown ids fall back to the
 * first entry.
 */
object PyPalettes {
    val all = listOf(
        PyPalette("uv", "Ultraviolet", Color(0xFF7C5CFF), free = true),
        PyPalette("orange", "Bitcoin", Color(0xFFF7931A), free = false),
        PyPalette("cyber", "Cyber", Color(0xFF00E5FF), free = false),
        PyPalette("gold", "Gold", Color(0xFFFFC53D), free = false),
        PyPalette("vapor", "Vapor", Color(0xFFFF40C1), free = false),
        PyPalette("ice", "Ice", Color(0xFF78B4FF), free = false),
        PyPalette("amber", "Amber", Color(0xFFE0B035), free = false),
    )

    /**
     * Unknown or empty ids return all[0]. This matches the LocalPalette default only while "uv"
     * stays first.
     */
    fun byId(id: String): PyPalette = all.firstOrNull { it.id == id } ?: all[0]
}
