/*
 * Draws arcade-style decoration for Compose screens, switched by three gates: the ArcadeStore
 * visuals setting, the LocalSober composition local and ThermalStore's heat flag. Starfield and
 * MarqueeTitle fall back to nothing or plain text when their gate is off, while neonText checks
 * only the visuals setting. Starfield keeps random stars and elapsed time in remembered state: a
 * frame loop advances the time, and its Canvas reads it to place each star. The remaining helpers
 * build a blurred stroke bloom, a rounded card frame and a segmented progress bar.
 */
package com.dalvitor.pyblock.ui.theme

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.data.store.ArcadeStore
import com.dalvitor.pyblock.data.store.ThermalStore
import kotlin.random.Random

/** Sober mode swaps decorative flourishes for a plain, minimal look. */
val LocalSober = staticCompositionLocalOf { false }

/** Arcade decorations are enabled AND not sober. */
val arcadeFx @Composable get() = ArcadeStore.visualsEnabled && !LocalSober.current

/** arcadeFx and the device isn't running hot; gates the ambient animation. */
val arcadeMotion @Composable get() = arcadeFx && !ThermalStore.isHot

/** Deep-space backdrop of slowly drifting stars. Hidden when motion is off. */
@Composable
fun Starfield(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    accent: Color = PyTheme.primary,
    speed: Float = 1f,
) {
    // Returning before any remember means the stars and frame loop exist only while motion is on,
    // so switching it off and on again rolls a new set of stars.
    if (!arcadeMotion) return
    // Each star gets x and start y as fractions of the canvas, a radius of 0.6–2.0 px, a speed of
    // 0.01–0.06 canvas heights per second (scaled by speed) and an alpha of 0.3–1.0. Both booleans
    // must be true, so about one star in four uses accent.
    val stars = remember { List(150) {
        StarSpec(Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * 1.4f + 0.6f,
          Random.nextFloat() * 0.05f + 0.010f, Random.nextFloat() * 0.7f + 0.3f,
          Random.nextBoolean() && Random.nextBoolean())  // ~25% tinted
    } }
    // Holds elapsed seconds, and only the Canvas draw block reads it, so each write triggers a
    // redraw rather than a recomposition.
    val phase = remember { mutableFloatStateOf(0f) }

    LaunchedEffect(Unit) {
        // A last value of 0 means no earlier frame has been seen, so the first frame adds no time.
        // Because published starts at 0, the first frame also publishes.
        var last = 0L; var published = 0L; var t = 0f
        while (true) {
            // Each pass suspends until the next frame and receives its time in nanoseconds. At 60
            // fps the 33 ms gate lets about every other frame write phase.
            withFrameNanos { now ->
                if (last != 0L) t += (now - last) / 1_000_000_000f
                last = now
                // Publish ~30Hz, not 60 — a calm drift needn't be a dizzying blur.
                if (now - published >= 33_000_000L) { phase.floatValue = t; published = now }
            }
        }
    }
    Canvas(modifier.fillMaxSize()) {
        val p = phase.floatValue
        stars.forEach { s ->
            val yy = (s.y0 + p * s.speed * speed) % 1f * size.height
            drawCircle(
                color = if (s.accented) accent else color,
                radius = s.size,
                center = Offset(s.x * size.width, yy),
                alpha = s.bright,
            )
        }
    }
}

// Soft bloom: each (blurPx, alpha) pass strokes the bounds with a blurred paint
// so the stroke reads as light, not a hard outline.
private fun DrawScope.neonBloom(accent: Color, passes: List<Pair<Float, Float>>, strokePx: Float) {
    // A BlurMaskFilter needs a framework Paint, so drawing goes through the native canvas. The
    // rectangle spans the whole draw size, which puts each stroke on the bounds edge.
    val native = drawContext.canvas.nativeCanvas
    for ((blurPx, alpha) in passes) {
        // Each pass builds its own Paint, so its blur radius and alpha apply to that pass alone.
        val paint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = strokePx
            color = accent.copy(alpha = alpha).toArgb()
            maskFilter = BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL)
        }
        native.drawRect(0f, 0f, size.width, size.height, paint)
    }
}

/** A rounded card on the default surface with a thin outline. */
fun Modifier.moduleFrame(accent: Color): Modifier {
    // Clipping before the background gives the fill rounded corners, and the border reuses the
    // same shape.
    val shape = RoundedCornerShape(PyTheme.radiusCard)
    return this
        .clip(shape)
        .background(PySurface)
        .border(1.dp, PyLine, shape)
}

/**
 * A zero offset spreads the shadow evenly as a glow. This function ignores LocalSober and heat.
 */
fun TextStyle.neonText(color: Color, blur: Float = 10f, alpha: Float = .6f): TextStyle =
    if (!ArcadeStore.visualsEnabled) this
    else copy(shadow = Shadow(color.copy(alpha = alpha), Offset.Zero, blur))

/** Renders the app mark as a pulsing, glowing title. */
@Composable
fun MarqueeTitle(text: String, modifier: Modifier = Modifier, color: Color = PyYellow) {
    // The plain path keeps the same style and spacing, so the title's size matches the animated
    // one.
    if (!arcadeFx) {
        Text(text, modifier = modifier, style = PyType.header.copy(letterSpacing = 4.sp), color = color)
        return
    }
    val transition = rememberInfiniteTransition(label = "marquee")
    // Alpha eases from 0.72 up to 1 over 1.8 s and back again, a 3.6 s cycle.
    val pulse = transition.animateFloat(
        initialValue = .72f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glow",
    )
    Text(
        text = text,
        modifier = modifier.graphicsLayer { alpha = pulse.value },
        style = PyType.header.copy(
            letterSpacing = 4.sp,
            shadow = Shadow(
                color = color.copy(alpha = .60f),
                offset = Offset.Zero,
                blurRadius = 62f,
            ),
        ),
        color = color,
    )
}

/** A horizontal bar built from blocky segments, filled up to [fraction]. */
@Composable
fun SegmentedBar(fraction: Float, modifier: Modifier = Modifier, segments: Int = 16, color: Color = PyTheme.primary) {
    // toInt truncates, so 0.5 of 16 lights 8 segments, while 0.99 gives 15.84, which lights 15.
    // The last segment lights only at exactly 1.
    val n = (fraction.coerceIn(0f, 1f) * segments).toInt()
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
        repeat(segments) { i ->
            Box(Modifier.weight(1f).height(7.dp).background(if (i < n) color else PyPanelEdge))
        }
    }
}

/**
 * All fields are fixed when the star is created. Only phase moves the star.
 */
private data class StarSpec(val x: Float, val y0: Float, val size: Float, val speed: Float, val bright: Float, val accented: Boolean)
