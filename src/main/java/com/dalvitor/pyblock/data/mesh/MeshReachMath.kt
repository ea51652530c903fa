package com.dalvitor.pyblock.data.mesh

import kotlin.math.pow

/**
 * Pure display math: EMA smoothing, a log-distance path-loss model, and
 * neighbor buckets.
 */
object MeshReachMath {

    /** Weight of a new sample in the EMA. */
    const val ALPHA = 0.3

    /** Assumed dBm at 1 m. */
    const val TX_POWER = -59.0

    /** Path-loss exponent. */
    const val PATH_LOSS_N = 2.5

    /** Exponential moving average; the first sample seeds it. */
    fun ema(prev: Double?, sample: Int): Double =
        if (prev == null) sample.toDouble() else prev + ALPHA * (sample - prev)

    /** d = 10^((txPower − rssi) / (10·n)). */
    fun meters(rssi: Double): Double = 10.0.pow((TX_POWER - rssi) / (10 * PATH_LOSS_N))

    /** Neighbor proximity, coarse on purpose. */
    enum class Bucket { NEARBY, ROOM, FAR, EDGE }

    /**
     * Upper bounds are exclusive, so exactly 5 m is ROOM. RSSI -84 gives 10^(25/25) = 10 m, which
     * is ROOM; -59 gives 1 m, which is NEARBY.
     */
    fun bucket(meters: Double): Bucket = when {
        meters < 5 -> Bucket.NEARBY
        meters < 15 -> Bucket.ROOM
        meters < 40 -> Bucket.FAR
        else -> Bucket.EDGE
    }

    /** Hops travelled from relay TTL, clamped to 0..max. */
    fun hops(ttl: Int, max: Int = 7): Int = (max - ttl).coerceIn(0, max)
}
