/*
 * Builds a robot sticker recipe from a seed string. It hashes a fixed prefix plus the seed with
 * SHA-256, then takes one of the first eight digest bytes for each of the eight fields and reduces
 * it to that field's range, so the same seed always gives the same robot.
 */
package com.dalvitor.pyblock.ui.stickers

import java.security.MessageDigest

data class RobotSpec(
    val hue: Int, val head: Int, val eyes: Int, val mouth: Int,
    val top: Int, val accent: Int, val chest: Int, val deco: Int,
) {
    companion object {
        /** Hue per color slot, indexed by [hue] and [accent]. */
        val HUES = floatArrayOf(0.75f, 0.85f, 0.52f, 0.45f, 0.11f, 0.97f, 0.25f, 0.66f)

        /** Head geometry per [head] variant. */
        val HEADS = arrayOf(
            floatArrayOf(4f, 5f, 16f, 12.5f, 2f),
            floatArrayOf(4f, 5f, 16f, 12.5f, 5f),
            floatArrayOf(3f, 6f, 18f, 11f, 3f),
            floatArrayOf(5f, 4f, 14f, 13.5f, 6.5f),
        )

        /** Deterministic recipe from an arbitrary seed. */
        fun of(seed: String): RobotSpec {
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest("pyblock/robot/v1|$seed".toByteArray())
            // Masks the byte to 0..255 so a negative signed byte can't produce a negative index.
            fun b(i: Int): Int = bytes[i].toInt() and 0xff
            val hue = b(0) % 8
            var accent = b(5) % 8
            // Accent never equals hue. For example, b(0)=10 and b(5)=18 both give 2, so accent
            // moves to 5.
            if (accent == hue) accent = (accent + 3) % 8
            return RobotSpec(
                hue, b(1) % 4,
                b(2) % 5, b(3) % 4,
                b(4) % 4, accent,
                b(6) % 4, b(7) % 3,
            )
        }
    }
}
