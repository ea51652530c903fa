package com.dalvitor.pyblock.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

// Small glyphs drawn as plain shapes (the app ships no icon art for them).

/** "Copy": a sheet in front of an outlined one. */
@Composable
fun CopyGlyph(tint: Color, size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        drawRect(tint, Offset(s * 0.35f, 0f), Size(s * 0.65f, s * 0.65f), style = Stroke(s / 10f))
        drawRect(tint, Offset(0f, s * 0.35f), Size(s * 0.65f, s * 0.65f))
    }
}

/** "Locked": a solid body under a shackle. */
@Composable
fun LockGlyph(color: Color, size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val s = this.size.minDimension
        drawRoundRect(color, Offset(s * 0.3f, s * 0.05f), Size(s * 0.4f, s * 0.6f), CornerRadius(s * 0.2f), style = Stroke(s / 9f))
        drawRect(color, Offset(s * 0.15f, s * 0.42f), Size(s * 0.7f, s * 0.58f))
    }
}

/** The node's sync mark: a solid dot that pulses while [active]. */
@Composable
fun DnaGlyph(color: Color, size: Dp, active: Boolean, modifier: Modifier = Modifier) {
    val a = if (active) {
        rememberInfiniteTransition(label = "dna")
            .animateFloat(0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dnaPulse").value
    } else 1f
    Canvas(modifier.size(size)) { drawCircle(color.copy(alpha = color.alpha * a)) }
}

/** A payment's direction: a solid triangle down-left for [incoming], up-right otherwise; pulses while [pulse]. */
@Composable
fun WalletArrow(incoming: Boolean, color: Color, size: Dp, pulse: Boolean, modifier: Modifier = Modifier) {
    val a = if (pulse) {
        rememberInfiniteTransition(label = "arrow")
            .animateFloat(0.55f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "arrowPulse").value
    } else 1f
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val p = Path()
        if (incoming) { p.moveTo(0f, h); p.lineTo(0f, h * 0.2f); p.lineTo(w * 0.8f, h) }
        else { p.moveTo(w, 0f); p.lineTo(w, h * 0.8f); p.lineTo(w * 0.2f, 0f) }
        p.close()
        drawPath(p, color.copy(alpha = color.alpha * a))
    }
}
