package com.dalvitor.pyblock.data.chat

/**
 * Decompression-bomb guard for chat images.
 *
 * Header-only checks against a per-dimension cap, a per-frame pixel cap, a GIF
 * frame-count cap and an aggregate pixel cap across all GIF frames.
 */
object ChatImageGuard {
    /** Per-dimension cap. */
    const val MAX_EDGE = 12_000

    /** Per-frame pixel-count cap. */
    const val MAX_PIXELS = 40_000_000L

    /** GIF frame-count cap. */
    const val MAX_GIF_FRAMES = 2_000

    /** Aggregate pixel budget summed over all GIF frames. */
    const val MAX_GIF_TOTAL_PIXELS = 400_000_000L

    /** GIF87a/GIF89a magic, signature only. */
    fun isGif(b: ByteArray): Boolean = b.size >= 6 &&
        b[0] == 0x47.toByte() && b[1] == 0x49.toByte() && b[2] == 0x46.toByte() && // G I F
        b[3] == 0x38.toByte() && (b[4] == 0x37.toByte() || b[4] == 0x39.toByte()) && b[5] == 0x61.toByte() // 8 7a | 89a

    /** Outcome of [gifVerdict]. */
    sealed class Verdict {
        object Ok : Verdict()
        object TooLarge : Verdict()
        object Unreadable : Verdict()
    }

    /**
     * Edges are checked first, and the product is taken in Long.
     */
    fun dimensionsOK(width: Int, height: Int): Boolean =
        width > 0 && height > 0 && width <= MAX_EDGE && height <= MAX_EDGE &&
            width.toLong() * height.toLong() <= ChatImageGuard.MAX_PIXELS

    fun gifVerdict(bytes: ByteArray): Verdict {
        val info = scanGif(bytes) ?: return Verdict.Unreadable
        // A header with no image descriptor counts as unreadable.
        if (info.frames == 0) return Verdict.Unreadable
        if (!dimensionsOK(info.width, info.height)) {
            // A zero logical dimension is unreadable, while an oversized one is too large.
            return if (info.width > 0 && info.height > 0) Verdict.TooLarge else Verdict.Unreadable
        }
        // An oversized frame sets totalPixels to Long.MAX_VALUE, so it also ends here as TooLarge.
        return if (info.frames <= MAX_GIF_FRAMES && info.totalPixels <= MAX_GIF_TOTAL_PIXELS) Verdict.Ok else Verdict.TooLarge
    }

    data class GifInfo(
        val width: Int,
        val height: Int,
        val frames: Int,
        val totalPixels: Long,
    )

    fun scanGif(b: ByteArray): GifInfo? {
        /**
         * 13 bytes cover the 6-byte signature and the 7-byte logical screen descriptor.
         */
        if (!isGif(b) || b.size < 13) return null
        /**
         * Little-endian, 0..65535.
         */
        val logicalW = u16(b, 6)
        val logicalH = u16(b, 8)
        val area = logicalW.toLong() * logicalH.toLong()
        var p = 13
        // Header flags: bit7 = global color table present, size = 2^(bit0..2 + 1).
        if (b[10].toInt() and 0x80 != 0) p += 3 * (1 shl ((b[10].toInt() and 0x07) + 1))
        var frames = 0
        var total = 0L
        var limitProbe = false
        while (p < b.size) {
            when (b[p].toInt() and 0xFF) {
                0x3B -> break // trailer
                0x21 -> { // extension block: label + data sub-blocks
                    // Skips the introducer and label bytes.
                    p += 2
                    p = skipSubBlocks(b, p)
                    if (p < 0) break
                }
                0x2C -> { // image descriptor
                    // The descriptor is 10 bytes. A truncated one ends the scan, keeping frames
                    // counted so far.
                    if (p + 10 > b.size) break
                    val fw = u16(b, p + 5)
                    val fh = u16(b, p + 7)
                    val ld = b[p + 9].toInt() and 0xFF
                    p += 10
                    // Local color table, same size formula.
                    if (ld and 0x80 != 0) p += 3 * (1 shl ((ld and 0x07) + 1))
                    frames += 1
                    if (fw > MAX_EDGE || fh > MAX_EDGE || fw.toLong() * fh > MAX_PIXELS) limitProbe = true
                    // GIF frame extents may exceed the logical screen. Spend the
                    // largest implied decode budget so detection cannot undercount it.
                    total += maxOf(area, fw.toLong() * fh.toLong())
                    // Stop scanning once any cap is exceeded.
                    if (limitProbe || frames > MAX_GIF_FRAMES || total > MAX_GIF_TOTAL_PIXELS) break
                    p += 1 // LZW minimum code size
                    p = skipSubBlocks(b, p)
                    // Truncated frame data ends the scan without discarding counted frames.
                    if (p < 0) break
                }
                else -> break
            }
        }
        return GifInfo(logicalW, logicalH, frames, if (limitProbe) Long.MAX_VALUE else total)
    }

    /** Returns offset after the zero terminator, or -1 when malformed. */
    private fun skipSubBlocks(b: ByteArray, start: Int): Int {
        var p = start
        while (true) {
            // Running out before a zero-length block is malformed.
            if (p >= b.size) return -1
            val len = b[p].toInt() and 0xFF
            p += 1
            if (len == 0) return p
            p += len
        }
    }

    /**
     * Callers keep o + 1 inside the array: offsets 6 and 8 by the 13-byte check, frame fields by
     * the 10-byte check.
     */
    private fun u16(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
}
