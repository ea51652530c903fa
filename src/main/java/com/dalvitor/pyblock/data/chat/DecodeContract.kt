package com.dalvitor.pyblock.data.chat

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The single wire contract between the isolated image decoder and its caller.
 * Both sides share it.
 *
 * Buffer layout (little-endian):
 *   header (12 bytes): magic "PBDX", version byte, status byte, frame count u16,
 *                      width u16, height u16
 *   <status != OK: no more bytes>
 *   then frameCount x [ delayMs i32, width*height * RGBA8888 ]
 */
object DecodeContract {
    /** Interface descriptor of the isolated decode call. */
    const val DESCRIPTOR = "com.dalvitor.pyblock.media.IsolatedDecode"

    /** Transaction code of the decode call. */
    const val TX_DECODE = android.os.IBinder.FIRST_CALL_TRANSACTION

    /** Longest edge an animation may keep. */
    const val GIF_MAX = 480

    /** Longest edge a still may keep. */
    const val STILL_MAX = 1600

    // ---- resource ceilings -------------------------------------------------
    // Status codes other than OK come first; parse() rejects any buffer that
    // exceeds the frame or byte ceilings below.

    const val TOO_LARGE = 1
    const val UNREADABLE = 2

    /** Largest encoded input accepted. */
    const val MAX_IN_BYTES = 8 * 1024 * 1024

    /** Largest decoded pixel payload a buffer may carry. */
    const val MAX_OUT_BYTES = 40 * 1024 * 1024

    /** Frames an animation may keep; a longer GIF is thinned to this many. */
    const val MAX_FRAMES = 60

    const val MODE_STILL = 0
    const val MODE_GIF = 1

    sealed class Result {
        class Ok(val frames: Frames) : Result()
        object TooLarge : Result()
        object Unreadable : Result()
    }

    // Decoded RGBA8888 frames with one delay per frame.
    class Frames(
        val width: Int,
        val height: Int,
        val delaysMs: IntArray,
        val pixels: List<ByteArray>,
    )

    const val VERSION = 1
    const val HEADER = 12

    /** A status-only buffer: no frames follow the header. */
    fun status(code: Int): ByteArray = header(code, 0, 0, 0)

    private fun header(status: Int, frames: Int, w: Int, h: Int): ByteArray {
        val buf = ByteArray(HEADER)
        buf[0] = 'P'.code.toByte()
        buf[1] = 'B'.code.toByte()
        buf[2] = 'D'.code.toByte()
        buf[3] = 'X'.code.toByte()
        buf[4] = VERSION.toByte()
        buf[5] = status.toByte()
        buf[6] = frames.toByte()
        buf[7] = (frames shr 8).toByte()
        buf[8] = w.toByte()
        buf[9] = (w shr 8).toByte()
        buf[10] = h.toByte()
        buf[11] = (h shr 8).toByte()
        return buf
    }

    /** Serialises a decoded result. Structure only; [parse] is the checking side. */
    @Throws(IOException::class)
    fun encode(f: Frames): ByteArray {
        // Throws IllegalArgumentException for an empty list or one with mismatched lengths; parse
        // would reject a zero-frame buffer anyway.
        require(f.pixels.size == f.delaysMs.size && f.pixels.isNotEmpty())
        val frameBytes = f.width * f.height * 4
        val out = ByteArrayOutputStream(HEADER + f.pixels.size * (4 + frameBytes))
        out.write(header(OK, f.pixels.size, f.width, f.height))
        f.pixels.forEachIndexed { i, px ->
            require(px.size == frameBytes)
            val ms = f.delaysMs[i]
            // The delay is written as a little-endian i32, which matches the read in parse.
            out.write(byteArrayOf(ms.toByte(), (ms shr 8).toByte(), (ms shr 16).toByte(), (ms shr 24).toByte()))
            out.write(px)
        }
        return out.toByteArray()
    }

    /**
     * Parses AND validates: every dimension must lie inside [maxEdge] and the
     * frame count inside [MAX_FRAMES], so a frame that exists is already known
     * small. A disagreement between what a frame buffer measures and what it claims
     * is Unreadable, never a partial frame to render.
     */
    fun parse(b: ByteArray, maxEdge: Int): Result {
        if (b.size < HEADER) return Result.Unreadable
        if (b[0] != 'P'.code.toByte() || b[1] != 'B'.code.toByte() || b[2] != 'D'.code.toByte()
            || b[3] != 'X'.code.toByte() || b[4] != VERSION.toByte()) return Result.Unreadable
        val status = b[5].toInt() and 0xff
        if (status != OK) {
            // A status frame carries no payload; trailing bytes make it unreadable.
            return if (status == TOO_LARGE && b.size == HEADER) Result.TooLarge else Result.Unreadable
        }
        fun u16(i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)
        val frames = u16(6)
        val w = u16(8)
        val h = u16(10)
        if (frames !in 1..MAX_FRAMES || w < 1 || h < 1 || w > maxEdge || h > maxEdge) {
            return Result.Unreadable
        }
        // Long arithmetic keeps w*h*4 from overflowing Int, since maxEdge is caller-supplied and
        // u16 edges reach 65535.
        val frameBytes = w.toLong() * h * 4
        if (frameBytes * frames > MAX_OUT_BYTES) return Result.Unreadable
        val expect = HEADER.toLong() + frames * (4 + frameBytes)
        // An exact length match rejects both truncated and padded buffers before any frame is
        // sliced.
        if (b.size.toLong() != expect) return Result.Unreadable

        val delays = IntArray(frames)
        val pixels = ArrayList<ByteArray>(frames)
        var at = HEADER
        repeat(frames) {
            delays[it] = ((b[at].toInt() and 0xff)) or ((b[at + 1].toInt() and 0xff) shl 8) or
                ((b[at + 2].toInt() and 0xff) shl 16) or ((b[at + 3].toInt() and 0xff) shl 24)
            delays[it] = delays[it].coerceIn(20, 10_000) // no zero/hyper-speed frames
            // Each frame is copied out, so the returned pixels do not share memory with the input
            // buffer.
            pixels.add(b.copyOfRange(at + 4, at + 4 + frameBytes.toInt()))
            at += 4 + frameBytes.toInt()
        }
        return Result.Ok(Frames(w, h, delays, pixels))
    }

    const val OK = 0

    /**
     * Per-frame delays pulled out of GIF block structure, in milliseconds.
     *
     * Pure block skipping; nothing here touches an image decoder.
     *
     * Returns null when the bytes are not a GIF. A walk that reaches the trailer,
     * an unknown block, a truncated block or the end of the data stops there and
     * keeps the frames counted so far.
     */
    fun gifDelays(b: ByteArray): IntArray? {
        if (!ChatGif.isGif(b) || b.size < 13) return null
        fun u(i: Int) = b[i].toInt() and 0xff
        // Offset 10 is the packed byte of the logical screen descriptor (6-byte signature plus 4
        // bytes of width and height); adding 3 skips it and the two bytes after it.
        var p = 10                                   // logical screen width/height
        val packed = u(p); p += 3                    // + background + pixel aspect
        // A global colour table holds 2^(n+1) RGB entries. For example, n = 7 gives 256 entries,
        // which is 768 bytes skipped.
        if (packed and 0x80 != 0) p += (1 shl ((packed and 7) + 1)) * 3  // global table
        val out = ArrayList<Int>()
        var pending = 100                            // delay armed by the last GCE
        fun skipSubblocks(): Boolean {
            while (true) {
                if (p >= b.size) return false
                val n = u(p++)
                if (n == 0) return true
                p += n                               // may overrun; loop condition owns it
            }
        }
        while (true) {
            // Caps the walk at about 2000 frames, so a huge or looping structure cannot grow the
            // list without bound.
            if (p >= b.size || out.size > 2000) break
            when (u(p)) {
                0x21 -> {
                    if (p + 1 >= b.size) break
                    // The delay is read only when the block declares at least 4 bytes and the
                    // delay bytes lie inside the data; otherwise the extension is just skipped.
                    if (u(p + 1) == 0xf9 && p + 6 < b.size && u(p + 2) >= 4) {
                        // The GCE delay sits after the introducer, label, block size and packed
                        // bytes, in centiseconds. For example, 5 cs becomes 50 ms, while 0 or 1 cs
                        // becomes 100 ms.
                        val cs = u(p + 4) or (u(p + 5) shl 8)
                        pending = if (cs < 2) 100 else cs * 10   // browsers clamp <2cs to 10
                    }
                    p += 2
                    if (!skipSubblocks()) break
                }
                0x2c -> {
                    // An image descriptor is 10 bytes long, with the local colour table flag in
                    // its last byte.
                    if (p + 10 > b.size) break
                    val packedImg = u(p + 9)
                    p += 10
                    if (packedImg and 0x80 != 0) p += (1 shl ((packedImg and 7) + 1)) * 3
                    p += 1                           // LZW minimum code size
                    out.add(pending)
                    pending = 100                    // a GCE only covers the next image
                    if (!skipSubblocks()) break
                }
                else -> break                        // trailer or a block we do not understand
            }
        }
        return out.toIntArray()
    }

    /**
     * Down to [DecodeContract]'s frame ceiling, from a list that may be any size.
     *
     * Groups the SOURCE frames into equal runs and folds each run's screen time into
     * one kept frame, so a long GIF keeps its length instead of playing back faster.
     * Returns the index of each kept frame and its folded delay.
     */
    fun thin(delaysMs: IntArray): Pair<IntArray, IntArray> {
        if (delaysMs.isEmpty()) return intArrayOf() to intArrayOf()
        // The number of source frames per kept frame is rounded up. For example, 150 frames give
        // per = 3 and keep 50 heads (0, 3, …, 147), and 61 frames give per = 2 and keep 31.
        val per = maxOf(1, (delaysMs.size + MAX_FRAMES - 1) / MAX_FRAMES)
        val heads = (0 until delaysMs.size step per).toList()
        val delays = IntArray(heads.size) { i ->
            val from = heads[i]
            val until = heads.getOrElse(i + 1) { delaysMs.size }
            (from until until).sumOf { delaysMs[it].toLong() }
                .coerceIn(20, 10_000).toInt()
        }
        return heads.toIntArray() to delays
    }

    /**
     * The pixel size frames are decoded at: longest edge capped by [maxEdge], and
     * all frames together kept inside [MAX_OUT_BYTES] of RGBA pixels.
     */
    fun targetSize(w: Int, h: Int, frames: Int, maxEdge: Int): Pair<Int, Int> {
        val side = minOf(1.0, maxEdge.toDouble() / maxOf(w, h))
        // This is MAX_OUT_BYTES spread over the frames at 4 bytes per pixel. For 60 frames that is
        // about 174,763 pixels per frame.
        val edge = MAX_OUT_BYTES / (4.0 * maxOf(1, frames))
        val both = w * side * h * side > edge
        // When true, this square-root scale is always smaller than side. For example, a 480x480
        // image with 60 frames gives sqrt(174763/230400) ≈ 0.871, which yields 418x418, or
        // 41,933,760 bytes in total.
        val scale = if (both) Math.sqrt(edge / (w.toDouble() * h)) else side
        return maxOf(1, (w * scale).toInt()) to maxOf(1, (h * scale).toInt())
    }
}
