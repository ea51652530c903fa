package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.dalvitor.pyblock.ui.theme.LocalPalette
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

import kotlin.math.roundToInt

/** Scale applied to every [Sha.mono] size. */
private const val SCALE = 1.18f

/** The Settings console's palette — a thin view over [com.dalvitor.pyblock.ui.theme.PyTheme]. */
object Sha {
    /**
     * These are read once, when Sha is first used. Later PyTheme values are not seen here, unlike
     * pp, which reads the palette on every access.
     */
    val bg = PyTheme.bg
    val ink = PyTheme.surface
    val fg = PyTheme.fg
    val ppDim = PyTheme.muted
    val hero = PyTheme.fg
    val faint = PyTheme.faint
    /**
     * This fixed colour does not follow the theme.
     */
    val faintLine = Color(0xFF3A3550)
    val ok = PyTheme.live
    val warn = PyTheme.warn
    val danger = PyTheme.danger
    val line = PyTheme.line
    /**
     * ARGB with alpha 0x14, about 8% opacity.
     */
    val line2 = Color(0x147C5CFF)
    val pink = PyTheme.magenta
    /** The second accent, for cautions inside a card (dust, odd outputs). */
    val accentB = PyTheme.amber
    /** Ordinary list text, a step under [fg]. */
    val soft = PyTheme.fg.copy(alpha = 0.75f)

    /** A panel tint over the background at [alpha]. */
    fun panel(alpha: Float): Color = PyTheme.fg.copy(alpha = alpha)

    /** The active palette's primary colour. */
    val pp: Color @Composable get() = LocalPalette.current.primary

    /** The console frame shape. */
    val shape: Shape = PyBox

    /** Runtime console size factor. */
    @Volatile
    var fit: Float = 1f

    /** A monospaced style at [size] sp, scaled by [SCALE] ×[fit]. Sizes under 12sp get a small
     *  boost first. */
    fun mono(size: Float, weight: FontWeight = FontWeight.Normal): TextStyle =
        PyType.mono((size.let { if (it < 12f) it + 1.6f else it } * SCALE * fit).roundToInt().toFloat(), weight)

    /** The text style of an input field at [size]. */
    fun inputStyle(size: Float): TextStyle = mono(size).copy(color = fg)
}
