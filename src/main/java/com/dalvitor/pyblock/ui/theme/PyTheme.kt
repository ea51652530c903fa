package com.dalvitor.pyblock.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * The app's color, shape and radius vocabulary in one immutable place.
 */
object PyTheme {
    // Surfaces
    val bg = PyBg
    val surface = PySurface
    val surface2 = PySurface2

    // Ink
    val fg = PyFg
    val muted = PyMuted
    val faint = PyFaint

    // Roles
    val live = PyLive
    val ok = PyLive
    val cyan = PyCyan
    val yellow = PyYellow
    val magenta = PyMagenta

    // Aliases for the role-mapped semantics.
    val warn = PyWarn
    val danger = PyDanger
    val amber = PyAmber
    val value = PyUvBright

    // Structure
    val line = PyLine
    val line2 = PyLine2

    // Identity accent.
    val uv = PyUv
    val uvBright = PyUvBright

    // The primary accent follows the active palette from the composition local.
    val primary: Color
        /**
         * Read only during composition; the getter follows whatever palette PyBlockTheme provides,
         * not a fixed color.
         */
        @Composable @ReadOnlyComposable get() = LocalPalette.current.primary
    val action: Color
        @Composable @ReadOnlyComposable get() = LocalPalette.current.primary
    val primarySoft: Color
        /**
         * The palette primary at 14% opacity, so its hue tracks the active palette.
         */
        @Composable @ReadOnlyComposable get() = LocalPalette.current.primary.copy(alpha = 0.14f)
    val primaryDim: Color
        @Composable get() = PyMuted // accent-independent
    val hero = PyFg
    /**
     * Object properties initialize in declaration order, so muted must stay declared above this
     * line.
     */
    val label = muted

    // The numbered names some screens use for the same roles.
    val bg2 = surface2
    val fg0 = fg
    val fg2 = label
    val line1 = line

    /** The bundled mono family (follows [PyMonoFont.init]). */
    val mono: FontFamily get() = PyType.family

    val shape: Shape = PyBox
    val radiusCard = 12.dp
    val radiusControl = 9.dp
}
