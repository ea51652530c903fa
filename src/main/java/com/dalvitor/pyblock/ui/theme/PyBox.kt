/*
 * Provides a reusable Compose Shape whose outline is one rounded rectangle filling the given
 * bounds, with the same corner radius on all four corners, converted from dp for the current
 * density.
 */
package com.dalvitor.pyblock.ui.theme

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Rounded box with an 8dp corner radius, capped at a quarter of the
 * shorter side.
 */
object PyBox : Shape {
    val radius = 8.dp

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // At density 2, 8dp is 16px, but a 40x200px box caps the radius at 40 * 0.25 = 10px.
        val r = with(density) { radius.toPx() }.coerceAtMost(
            minOf(size.width, size.height) * 0.25f,
        )
        return Outline.Rounded(
            RoundRect(
                0f,
                0f,
                size.width,
                size.height,
                CornerRadius(r),
            ),
        )
    }

    override fun toString(): String = "PyBox"
}
