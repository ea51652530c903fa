/*
 * Produces a color at timeline position tl, either by blending between keyed colors found through
 * SKeys.locate or by a cosine pulse between two colors.
 */
package com.dalvitor.pyblock.data.chat

import kotlin.math.PI
import kotlin.math.cos

internal sealed class SColorTrack {
    class Keys(val k: SKeys<SColor>) : SColorTrack()

    class Pulse(val a: SColor, val b: SColor, val freq: Double) :
        SColorTrack()

    fun value(
        tl: Double,
        dur: Double,
        ease: SEase
    ): SColor = when (this) {
        is Keys -> {
            val (i, a) = k.locate(tl, ease)
            if (a == 0.0) k.v[i] else k.v[i].lerp(
                k.v[i + 1],
                a
            )
        }

        is Pulse -> a.lerp(
            b,
            0.5 - 0.5 * cos(2 * PI * freq * tl / dur)
        )
    }
}
