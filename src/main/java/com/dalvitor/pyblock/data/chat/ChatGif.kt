package com.dalvitor.pyblock.data.chat

/**
 * GIF constraints for chat send.
 */
object ChatGif {
    /** Longest edge for GIF capping. */
    const val MAX_PIXEL = 640

    /** Frame dimension cap. */
    const val MAX_SIDE = 4096

    /** Encode target for stills. */
    const val STILL_MAX = 1600

    /** Chat byte budget, 5 MiB. */
    const val MAX_BYTES = 5 * 1024 * 1024

    /** DM byte budget: MIN(5_242_880, 3_145_584 + 128). */
    val MAX_DM_BYTES: Int
        get() = minOf(MAX_BYTES, 3_145_584 + 128)

    private val GIF87A = "GIF87a".toByteArray(Charsets.US_ASCII)
    private val GIF89A = "GIF89a".toByteArray(Charsets.US_ASCII)

    /**
     * Null or under six bytes is never a GIF.
     */
    fun isGif(d: ByteArray?): Boolean = d != null && d.size >= 6 && arrayOf(GIF87A, GIF89A).any { sig ->
        (0 until 6).all { j -> d[j] == sig[j] }
    }

    /**
     * Rounds to the nearest whole MiB, half up: 1_572_864 gives 2, and MAX_DM_BYTES (3_145_712)
     * gives 3.
     */
    fun megabytes(n: Int): Int = Math.round(n / 1_048_576.0).toInt()
}
