package com.dalvitor.pyblock.ui.stickers

import androidx.compose.ui.graphics.Path

/**
 * The Berkanan rune glyph: a vertical stem with two chevrons on its right side
 * (only the upper one when `upperHalf` is set).
 */
object Berkanan {
    /** Width-to-height proportion of the glyph. */
    const val WIDTH_FRACTION = 0.5f
    /** Stroke width as a fraction of the glyph size, for [lineWidth]. */
    const val STROKE_FRACTION = 0.15f

    /**
     * Scales size by the fraction and then by 0.75, never below min; size 40 with fraction 0.15
     * gives 4.5.
     */
    fun lineWidth(size: Float, lineWidthFraction: Float, min: Float): Float =
        maxOf(min, size * lineWidthFraction * 0.75f)

    /** Box width for box height [h] and line width [lw]: `(h - lw) * 0.5 + lw`. */
    fun boxWidth(h: Float, lw: Float): Float = (h - lw) * 0.5f + lw

    fun path(
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        lw: Float,
        upperHalf: Boolean = false,
    ): Path {
        // Takes one line width off the height and starts lw/2 down, so the round stroke ends stay
        // inside the box.
        val h = height - lw
        val g = h * 0.5f
        // Centers the glyph across width; chevrons reach g right of the stem. Height 20 and lw 4
        // give h 16, g 8.
        val x1 = left + width / 2f - g / 2f
        val x2 = x1 + g
        val fw = lw / 2f
        val vTop = top + fw
        fun yAt(frac: Float): Float = vTop + frac * h
        return Path().apply {
            moveTo(x1, yAt(0f)); lineTo(x1, yAt(1f))   // full-height bar
            // The upper chevron returns to the stem at mid-height, and the lower one continues
            // from there.
            moveTo(x1, yAt(0f)); lineTo(x2, yAt(0.25f)); lineTo(x1, yAt(0.5f)); if (!upperHalf) {
            lineTo(x2, yAt(0.75f)); lineTo(x1, yAt(1f))  // lower chevron
        }
        }
    }
}
