/*
 * Animates decorative sprites drifting down a full-size canvas. A frame loop sums elapsed seconds
 * and publishes them to a float state about every 83 ms. The Canvas reads that state and places
 * each sprite at its start plus velocity times time, wrapped into the unit square.
 */
package com.dalvitor.pyblock.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.dalvitor.pyblock.ui.screens.game.DefenderSprite
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.arcadeMotion

import kotlin.random.Random

private data class Sp(val x0: Float, val y0: Float, val vx: Float, val vy: Float, val scale: Float)

/**
 * Ambient miner sprites behind a screen: bank sprites drifting on randomized
 * paths. [count] is clamped to 4..8, and nothing is drawn when it is zero or
 * less or when arcade motion is off. Purely decorative.
 */
@Composable
fun MinerSwarm(count: Int, modifier: Modifier = Modifier, color: Color = PyTheme.primary) {
    if (!arcadeMotion) return
    /**
     * Positive counts are clamped: 2 becomes 4, and 12 becomes 8.
     */
    val n = if (count <= 0) 0 else count.coerceIn(4, 8)
    if (n == 0) return
    val sprites = remember(n) {
        List(n) {
            Sp(
                x0 = Random.nextFloat(),
                y0 = Random.nextFloat(),
                vx = (Random.nextFloat() - 0.5f) * 0.015f,
                vy = 0.008f + Random.nextFloat() * 0.020f,
                scale = 1.7f + Random.nextFloat() * 1.1f,
            )
        }
    }
    val t = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        var start = 0L
        var last = 0L
        var acc = 0f
        while (true) {
            withFrameNanos { now ->
                if (start != 0L) acc += (now - start) / 1_000_000_000f
                start = now
                // Time still accrues on every frame; only the published value is throttled, which
                // limits redraws.
                if (now - last >= 83_000_000L) { t.floatValue = acc; last = now } // ~12fps
            }
        }
    }
    val trail = color.copy(alpha = 0.30f)
    val eye = Color.White.copy(alpha = 0.40f)
    Canvas(modifier = modifier.fillMaxSize()) {
        for (s in sprites) {
            // vx can be negative, so adding 1 before a second modulo wraps it into 0..1: -0.2
            // becomes 0.8.
            val u = (((s.x0 + t.floatValue * s.vx) % 1f) + 1f) % 1f
            val px = u * size.width
            // vy is always positive, so a single modulo is enough.
            val py = ((s.y0 + t.floatValue * s.vy) % 1f) * size.height
            DefenderSprite.drawSprite(this, DefenderSprite.BANK, px, py, s.scale, trail, eye)
        }
    }
}
