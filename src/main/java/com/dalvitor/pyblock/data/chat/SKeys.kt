/*
 * Finds the keyframe segment that a time falls in and the eased fraction through it. Times outside
 * the key range clamp to the first or last key with fraction 0.
 */
package com.dalvitor.pyblock.data.chat

internal class SKeys<V>(val t: DoubleArray, val v: List<V>) {
    fun locate(time: Double, ease: SEase): Pair<Int, Double> {
        val n = t.size
        if (n == 1 || time <= t[0]) return Pair(0, 0.0)
        if (time >= t[n - 1]) return Pair(n - 1, 0.0)
        var i = 0
        // This is a linear scan. With t=[0,1,3] and time 2, it stops at i=1 with fraction 0.5.
        // Duplicate times yield fraction 1.
        while (i < n - 2 && time >= t[i + 1]) i++
        val span = t[i + 1] - t[i]
        val a = if (span > 0) (time - t[i]) / span else 1.0
        return Pair(i, ease.apply(a.coerceIn(0.0, 1.0)))
    }
}
