package com.dalvitor.pyblock.data.chat

import kotlin.math.PI
import kotlin.math.cos

internal sealed class STrack {
    /** Keyframe timeline — sampled by locate, then linear interpolation. */
    class Keys(val k: SKeys<Double>) : STrack()

    /** Continuous `a + (b - a) * (0.5 - 0.5*cos(2π·freq·tl/dur))` —
     *  a smooth 0→1→0 pulse. `freq` = pulses per `dur`. */
    class Pulse(val a: Double, val b: Double, val freq: Double) : STrack()

    /**
     * For Pulse with freq 2 and tl = dur/4, cos(π) = −1, so the value is b; dur must be nonzero.
     */
    fun value(tl: Double, dur: Double, ease: SEase): Double = when (this) {
        is Pulse -> a + (b - a) * (0.5 - 0.5 * cos(2.0 * PI * freq * tl / dur))
        is Keys -> {
            val hit = k.locate(tl, ease)
            val u = hit.second
            // When u is 0 the next key is never read, so a hit on the final key needs no
            // successor.
            if (u == 0.0) k.v[hit.first] else k.v[hit.first] + (k.v[hit.first + 1] - k.v[hit.first]) * u
        }
    }
}
