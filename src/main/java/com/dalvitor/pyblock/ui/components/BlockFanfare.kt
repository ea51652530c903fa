/*
 * Shows a timed celebration overlay for a found block, driven by one Animatable progress that runs
 * from 0 to 1. An effect keyed on the block plays haptics and sound, runs the tween, and then
 * calls onDone. The canvas ring and the banner text both read that progress, so radius, alpha and
 * shadow blur all come from one value. When visuals are off, only the callback fires.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.data.store.ArcadeStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.screens.game.DefenderSprite
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Full-screen "block mined" celebration — arcade "stage clear": a ring of
 *  sprites blasts outward across a dimmed backdrop while the stage-clear
 *  banner flashes. Calls onDone once the ~1.9s animation has finished. */
@Composable
fun BlockFanfare(block: FoundBlock?, onDone: () -> Unit) {
    // A null block draws nothing and never calls onDone.
    if (block == null) return
    if (!ArcadeStore.visualsEnabled) {
        // Visuals off: keep the lifecycle (auto-dismiss) without the animation.
        LaunchedEffect(block) { onDone() }
        return
    }
    // Keyed on the block, so a new block starts again from 0, while recompositions for the same
    // block keep the running animation.
    val prog = remember(block) { Animatable(0f) }
    // Ring geometry + per-particle sprite scale (computed once per block).
    val particles = remember(block) {
        // Sixteen evenly spaced directions, 22.5 degrees apart; for example, i = 4 gives angle
        // π/2, so (cos, sin) ≈ (0, 1), which points straight down on screen.
        List(16) { i ->
            val a = i / 16f * (2f * Math.PI.toFloat())
            // The sprite scale is picked at random in [1.7, 3.0) and stays fixed for this block.
            Triple(cos(a), sin(a), 1.7f + Random.nextFloat() * 1.3f)
        }
    }
    LaunchedEffect(block) {
        // Haptic stage-clear + sound, on the ring blast.
        Haptics.stageClear()
        Sfx.stageClear()
        // Suspends until the tween reaches 1; if the block changes or the composable leaves, the
        // effect is cancelled and onDone is skipped.
        prog.animateTo(1f, tween(1900, easing = FastOutSlowInEasing))
        onDone()
    }
    val a = PyTheme.primary
    val y = PyTheme.yellow
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Outward sprite ring over a fading dim.
        Canvas(Modifier.fillMaxSize()) {
            val t = prog.value
            // Fade falls linearly from 1 to 0; the clamp keeps every alpha derived from it within
            // [0, 1].
            val fade = (1f - t).coerceIn(0f, 1f)
            // dimmed backdrop behind the banner
            drawRect(Color.Black.copy(alpha = fade * 0.55f))
            // On a 1080×1920 canvas at t = 0.5, radius = 0.5 × 1080 × 0.55 = 297 px.
            val radius = t * size.minDimension * 0.55f
            // Each sprite sits at the centre plus its direction times the radius, so all of them
            // stay on one growing circle.
            particles.forEach { (ux, uy, scale) ->
                DefenderSprite.drawSprite(
                    this,
                    DefenderSprite.BANK,
                    cx = size.width / 2f + ux * radius,
                    cy = size.height / 2f + uy * radius,
                    scale = scale,
                    primary = a.copy(alpha = fade),
                    accent = Color.White.copy(alpha = fade),
                )
            }
        }
        // Reading prog.value here recomposes the banner every frame, so its glow fades in step
        // with the ring.
        val fade = 1f - prog.value
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The shadow blur shrinks from 64 to 24 as fade drops to 0, while its alpha also goes
            // to 0.
            Text(
                "STAGE CLEAR",
                color = a,
                style = PyType.header.copy(
                    letterSpacing = 5.sp,
                    shadow = Shadow(a.copy(alpha = fade), blurRadius = 24f + 40f * fade),
                ),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "BLOCK #${block.height}",
                color = y,
                style = PyType.mono(20f).copy(shadow = Shadow(y.copy(alpha = fade * 0.8f), blurRadius = 18f)),
            )
        }
    }
}
