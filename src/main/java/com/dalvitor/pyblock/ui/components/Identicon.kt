package com.dalvitor.pyblock.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.security.MessageDigest

/**
 * An identicon: a deterministic 5×5 mirror-symmetric glyph derived from the
 * SHA-256 of the [seed]. The cells are the bits of the hash, read from the
 * lowest bit of each byte upwards; the colour comes from the first hash byte.
 */
@Composable
fun Identicon(seed: String, sizeDp: Int) {
    // The digest is recomputed only when seed changes, not on every recomposition.
    val hash = remember(seed) {
        MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
    }
    // Deterministic vivid colour from the hash head — same seed, same colour.
    val hue = (hash[0].toInt() and 0xFF) / 255f * 360f
    val fg = Color.hsv(hue, 0.7f, 0.95f)

    val cells = remember(seed) {
        val grid = BooleanArray(25)
        var bit = 0
        fun nextBit(): Boolean {
            // Only bits 0..14 are read, so the cells come from bytes 0 and 1 and the modulo never
            // wraps.
            val b = hash[(bit / 8) % hash.size].toInt()
            val value = (b shr (bit % 8)) and 1
            bit++
            return value == 1
        }
        for (row in 0 until 5) {
            // Three bits per row are mirrored into five columns, so 15 bits fill all 25 cells.
            val c0 = nextBit(); val c1 = nextBit(); val c2 = nextBit()
            grid[row * 5 + 0] = c0
            grid[row * 5 + 1] = c1
            grid[row * 5 + 2] = c2
            grid[row * 5 + 3] = c1
            grid[row * 5 + 4] = c0
        }
        grid
    }

    Canvas(
        modifier = Modifier
            .size(sizeDp.dp)
            .background(fg.copy(alpha = 0.12f))
            .border(1.dp, fg.copy(alpha = 0.45f)),
    ) {
        // The cell size comes from the width alone; the square size modifier keeps the height
        // equal.
        val cell = size.width / 5f
        for (row in 0 until 5) {
            for (col in 0 until 5) {
                if (cells[row * 5 + col]) {
                    drawRect(
                        color = fg,
                        topLeft = Offset(col * cell, row * cell),
                        size = Size(cell, cell),
                    )
                }
            }
        }
    }
}
