/*
 * Maps progress in 0..1 to an eased fraction, which SKeys.locate applies inside each keyframe
 * segment. The function of turns a text name into a value, or returns null for an unknown name.
 */
package com.dalvitor.pyblock.data.chat

import kotlin.math.pow

internal enum class SEase {
    LINEAR, IN_OUT, IN, OUT, BACK, STEP;

    fun apply(x: Double): Double = when (this) {
        LINEAR -> x
        IN -> x * x * x
        OUT -> 1 - (1 - x).pow(3)
        IN_OUT -> if (x < 0.5) 4 * x * x * x
        else 1 - (-2 * x + 2).pow(3) / 2

        // STEP holds the earlier key until the segment ends, because it only returns 1 at x=1.
        STEP -> if (x < 1.0) 0.0 else 1.0
        // BACK overshoots before settling. For example, x=0.9 gives t=-0.1 and a result of about
        // 1.014, while x=1 gives exactly 1.
        BACK -> {
            val c1 = 1.70158; val c3 = c1 + 1
            val t = x - 1
            1 + c3 * t * t * t + c1 * t * t
        }
    }

    companion object {
        fun of(s: String?): SEase? = when (s) {
            "linear" -> LINEAR
            "inOut" -> IN_OUT
            "in" -> IN
            "out" -> OUT
            "back" -> BACK
            "step" -> STEP
            else -> null
        }
    }
}
