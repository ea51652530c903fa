package com.dalvitor.pyblock.ui.theme

import androidx.compose.ui.graphics.Color
import com.dalvitor.pyblock.data.chat.StickerBrand

// The theme's colours. Most are the app brand's own render palette (StickerBrand.SHA, the
// colours its stickers are drawn in); the accents are the palettes' colours (PyPalettes), so a
// hue reads the same as an accent and as the palette that carries it. The active palette's
// accent itself is PyTheme.primary.

/** A colour of the SHA brand palette, opaque. */
private fun brand(name: String) = Color(0xFF000000L or StickerBrand.SHA.palette.getValue(name))

val PyBg = brand("bg")
val PySurface = brand("ink")
val PySurface2 = Color(0xFF171423)

val PyFg = brand("hero")
val PyMuted = brand("ppDim")
val PyFaint = brand("faint")

val PyLive = brand("ok")
val PyCyan = brand("wave")
val PyYellow = PyPalettes.byId("gold").primary
val PyMagenta = PyPalettes.byId("vapor").primary
val PyAmber = PyPalettes.byId("amber").primary
val PyWarn = brand("warn")
val PyDanger = brand("danger")

/** The identity accent: the free "uv" palette's colour, whichever palette is active. */
val PyUv = PyPalettes.byId("uv").primary
val PyUvBright = Color(0xFFC0B3FF)

val PyLine = Color(0xFF2A2740)
val PyLine2 = brand("faintLine")
val PyPanelEdge = Color(0xFF24213A)
