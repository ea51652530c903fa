/*
 * Decides whether a payload is worth compressing, and converts between plain bytes and raw
 * DEFLATE. Deflater and Inflater both run in nowrap mode, so no zlib header is written or
 * expected. compress returns null unless its output is strictly smaller than the input, and
 * decompress never writes more than the expected size.
 */
package com.dalvitor.pyblock.data.mesh

import java.util.zip.Deflater
import java.util.zip.Inflater

object MeshCompression {
    const val THRESHOLD = 100

    fun shouldCompress(data: ByteArray): Boolean {
        if (data.size < THRESHOLD) return false
        val set = HashSet<Byte>()
        for (b in data) set.add(b)
        // The count of distinct byte values is divided by at most 256, e.g. 150 distinct in 200
        // bytes gives 0.75 and compresses, while 240 distinct in 1000 bytes gives 0.94 and does
        // not.
        return (set.size.toDouble() / minOf(data.size, 256)) < 0.9
    }

    fun compress(data: ByteArray): ByteArray? {
        if (data.size < THRESHOLD) return null
        val deflater = Deflater(5, true)
        try {
            deflater.setInput(data)
            deflater.finish()
            val out = ByteArray(data.size + data.size / 255 + 16)
            var pos = 0
            while (!deflater.finished() && pos < out.size) {
                pos += deflater.deflate(out, pos, out.size - pos)
            }
            // Returns null when the stream did not finish in the buffer or saved no bytes.
            if (!deflater.finished() || pos <= 0 || pos >= data.size) return null
            return out.copyOf(pos)
        } finally {
            deflater.end()
        }
    }

    /** Raw-DEFLATE decompress of at most [originalSize] bytes. Returns null
     *  if nothing could be inflated; a shorter stream yields a shorter array. */
    fun decompress(data: ByteArray, originalSize: Int): ByteArray? {
        val inflater = Inflater(true)
        try {
            inflater.setInput(data)
            val out = ByteArray(originalSize)
            var pos = 0
            while (pos < originalSize && !inflater.finished()) {
                val n = inflater.inflate(out, pos, originalSize - pos)
                // Stops once inflate makes no progress because input ran out or a dictionary is
                // needed.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                pos += n
            }
            if (pos <= 0) return null
            return if (pos != originalSize) out.copyOf(pos) else out
        } catch (e: Exception) {
            return null
        } finally {
            inflater.end()
        }
    }
}
