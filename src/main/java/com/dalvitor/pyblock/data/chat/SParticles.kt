/*
 * Computes each particle's state directly from its index and time, with no step-by-step
 * simulation, so any frame can be evaluated on its own. Randomness comes from rnd, keyed by seed,
 * index and a channel number, so each attribute draws independently. Particle age wraps on a
 * lifetime chosen by loopLife to divide the duration evenly, which makes the animation loop.
 */
package com.dalvitor.pyblock.data.chat

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/** Counter-based particles. */
internal class SParticles(
    val count: Int, val seed: Int, val shape: Shape, val colors: List<SColor>,
    val ax: Double, val ay: Double, val aw: Double, val ah: Double,
    val vx: Double, val vy: Double, val spread: Double, val gravity: Double,
    val life: Double, val sizeMin: Double, val sizeMax: Double
) {
    enum class Shape { DOT, SPARK, STAR, SQUARE, CONFETTI }

    fun loopLife(dur: Double): Double {
        // For example, dur 10 and life 3 give 3.33, rounded to 3 cycles and a lifetime of 3.333. A
        // life below 0.01 counts as 0.01.
        val cycles = maxOf(1.0, roundHalfAway(dur / maxOf(life, 0.01)))
        return dur / cycles
    }

    class State(
        val x: Double,
        val y: Double,
        val cvx: Double,
        val cvy: Double,
        val size: Double,
        val fade: Double,
        val spin: Double,
        val age: Double,
        val color: SColor
    )

    fun state(i: Int, tl: Double, dur: Double): State {
        val L = loopLife(dur)
        /**
         * A random offset staggers births across particles. Age stays in [0,L) only when tl is
         * non-negative.
         */
        val age = (tl + rnd(seed, i, 0) * L) % L
        val ph = age / L
        /**
         * Fades in over the first 10% of life and out over the last 35%. For example, ph 0.05
         * gives 0.5.
         */
        val fade = minOf(1.0, ph / 0.1) * minOf(1.0, (1 - ph) / 0.35)
        val x0 = ax + rnd(seed, i, 1) * aw
        val y0 = ay + rnd(seed, i, 2) * ah
        val ang = (rnd(seed, i, 3) * 2 - 1) * spread * PI / 2
        val spd = 1 + (rnd(seed, i, 4) * 2 - 1) * 0.3 * spread
        val co = cos(ang); val si = sin(ang)
        val cvx = (vx * co - vy * si) * spd
        val cvy = (vx * si + vy * co) * spd
        val x = x0 + cvx * age
        val y = y0 + cvy * age + 0.5 * gravity * age * age
        val size = sizeMin + (sizeMax - sizeMin) * rnd(seed, i, 5)
        val spin = (rnd(seed, i, 6) * 2 - 1) * 720
        /**
         * colors must be non-empty, since i % 0 throws.
         */
        val color = colors[i % colors.size]
        return State(x, y, cvx, cvy + gravity * age, size, fade, spin, age, color)
    }

    companion object {
        /** Uniform value in [0, 1) derived from seed, index and channel. */
        fun rnd(seed: Int, i: Int, k: Int): Double {
            val h = lowbias32(seed * (-1640531535) + i * (-2048144777) + k * (-1028477379))
            // Reads the hash as an unsigned 32-bit value and divides it by 2^32, giving a result
            // in [0,1).
            return (h.toLong() and 0xFFFFFFFFL) / 4294967296.0
        }

        fun roundHalfAway(x: Double): Double =
            if (x >= 0.0) floor(x + 0.5) else -floor(-x + 0.5)

        // 32-bit mixer
        fun lowbias32(v: Int): Int {
            var h = (v xor (v ushr 16)) * 2146121005
            h = (h xor (h ushr 15)) * (-2073254261)
            return h xor (h ushr 16)
        }
    }
}
