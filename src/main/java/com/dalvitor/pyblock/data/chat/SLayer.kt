/*
 * Describes one animated drawing layer: its kind, its base property values, and the overrides that
 * values() merges into a caller-supplied array for each frame. Base values are copied first. Each
 * track then replaces its property, so a later track for the same property wins. Wiggles add sine
 * offsets last and sum with each other.
 */
package com.dalvitor.pyblock.data.chat

import kotlin.math.PI
import kotlin.math.sin

internal class SLayer(val kind: Kind) {
    val canvasSpace: Boolean get() = kind is Kind.Group
    /** [SProp] ordinal → base value. */
    val base = DoubleArray(SProp.COUNT)
    /** Property track overrides. */
    val tracks = ArrayList<Pair<SProp, STrack>>()
    val wiggles = ArrayList<SWiggle>()
    var ease: SEase = SEase.IN_OUT
    var fill: SColor? = null
    var stroke: SColor? = null
    var fillTrack: SColorTrack? = null
    var strokeTrack: SColorTrack? = null
    var add = false; var cap = "round"; var join = "round"
    var rep: SRepeat? = null
    @Volatile var cache: Any? = null

    /**
     * out needs at least SProp.COUNT slots, otherwise copyInto throws.
     */
    fun values(tl: Double, dur: Double, out: DoubleArray) {
        base.copyInto(out)
        for ((p, t) in tracks) out[p.ordinal] = t.value(tl, dur, ease)
        // Each wiggle completes freq cycles per dur. For example, freq 2 gives two full swings
        // over the timeline, shifted by phase.
        for (w in wiggles) out[w.prop.ordinal] +=
            w.amp * sin(2 * PI * w.freq * tl / dur + w.phase)
    }

    sealed class Kind {
        class Path(val path: SPath) : Kind()
        class Poly(val path: SPath) : Kind()
        data object Rect : Kind()
        data object Circle : Kind()
        class Text(val text: String, val weight: String, val spacing: Double) : Kind()
        class Rune(val name: String, val segments: List<DoubleArray>) : Kind()
        class Particles(val p: SParticles) : Kind()
        class Group(val children: List<SLayer>) : Kind()
        data object Robot : Kind()
    }
}
