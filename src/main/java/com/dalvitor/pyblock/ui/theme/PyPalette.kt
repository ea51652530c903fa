package com.dalvitor.pyblock.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A runtime accent palette; consumers read LocalPalette.current.primary.
 */
data class PyPalette(
    val id: String,
    val name: String,
    val primary: Color,
    /** Whether the palette is free. */
    val free: Boolean,
)
