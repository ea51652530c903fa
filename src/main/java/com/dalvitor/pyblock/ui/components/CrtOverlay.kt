package com.dalvitor.pyblock.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

import com.dalvitor.pyblock.data.store.ArcadeStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.theme.PyTheme

/** Very subtle scanline texture filling its container: a faint black line every 3 px. */
@Composable
fun CrtOverlay() {
    Canvas(Modifier.fillMaxSize()) {
        var y = 0f
        while (y < size.height) {
            // Lines fall at y = 0, 3, 6 and so on, so a 9 px tall container gets three lines.
            drawLine(Color.Black.copy(alpha = 0.22f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            y += 3f
        }
    }
}

/**
 * The CRT "power-on" sweep that plays over content when a screen is shown: a black cover fades out while a
 * bright bar sweeps top to bottom over 460 ms, with a haptic + SFX at the start, then [onDone] is called.
 * Gated by ArcadeStore.visualsEnabled; renders nothing and calls [onDone] immediately when off.
 */
@Composable
fun CrtBootSweep(color: Color = PyTheme.primary, onDone: () -> Unit) {
    // onDone runs from an effect rather than during composition, so it fires once, not on every
    // recomposition.
    if (!ArcadeStore.visualsEnabled) { LaunchedEffect(Unit) { onDone() }; return }
    val accent = color
    // Remembered so progress survives recompositions while the sweep runs.
    val p = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        Haptics.powerUp()
        Sfx.boot()
        // If the composable leaves composition first, the effect is cancelled and onDone is never
        // called.
        p.animateTo(1f, tween(460, easing = LinearEasing)) // cover → reveal
        onDone()
    }
    Canvas(Modifier.fillMaxSize()) {
        val reveal = p.value
        // At reveal 0.5 the cover is 0.5, the black layer sits at alpha 0.5 and the bar at 0.45,
        // halfway down.
        val cover = 1f - reveal
        drawRect(Color.Black.copy(alpha = cover))
        val sweepY = reveal * size.height
        // A 34 px bar centred on sweepY.
        drawRect(color = accent.copy(alpha = 0.9f * cover), topLeft = Offset(0f, sweepY - 17f), size = Size(size.width, 34f))
        if (sweepY > 0f) drawRect(color = accent.copy(alpha = 0.12f * cover), topLeft = Offset.Zero, size = Size(size.width, sweepY))
    }
}
