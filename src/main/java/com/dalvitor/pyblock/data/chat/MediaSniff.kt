package com.dalvitor.pyblock.data.chat

/**
 * Pure magic-byte validators for media received from peers before it is rendered.
 * [image] recognizes JPEG, PNG and GIF headers.
 *
 * [isAacM4a] is a structural walk of the ISO-BMFF box tree: the `ftyp` major brand must be
 * one of [AUDIO_BRANDS], every box must fit inside its parent, every handler must be
 * `soun` and every sample entry must be `mp4a`. Box boundaries alone are not enough.
 * Pure `ByteArray` (no Android) so JVM tests cover it.
 */
object MediaSniff {
    enum class Image { JPEG, PNG, GIF }

    fun image(b: ByteArray): Image? = when {
        // JPEG needs the FF D8 start marker followed by another marker whose code is at least C0.
        // Code FF is excluded because it is fill, not a marker.
        b.size >= 32 && b.u(0) == 0xFF && b.u(1) == 0xD8 && b.u(2) == 0xFF && b.u(3) >= 0xC0 && b.u(3) != 0xFF -> Image.JPEG
        // PNG needs the 8-byte signature followed by an IHDR chunk of length 13. 33 bytes covers
        // the signature (8), the chunk header (8), the IHDR data (13) and the CRC (4).
        b.size >= 33 && PNG_SIG.indices.all { b[it] == PNG_SIG[it] } && PNG_IHDR.indices.all { b[it + 8] == PNG_IHDR[it] } -> Image.PNG
        b.size >= 13 && ChatGif.isGif(b) -> Image.GIF
        else -> null
    }

    /** MP4/M4A that carries only AAC audio: an `ftyp` with an allowed brand, a valid box walk,
     *  at least one sample entry, all sample entries `mp4a` and all handlers `soun`. */
    fun isAacM4a(b: ByteArray): Boolean {
        // 16 bytes keeps the type and brand reads at offsets 4 and 8 in bounds.
        if (b.size < HEADER_MIN || b.size > MAX_AUDIO_BYTES) return false
        // The `ftyp` box must be the first box, at offset 0.
        if (ascii(b, 4) != "ftyp" || ascii(b, 8) !in AUDIO_BRANDS) return false
        val w = Walk(b)
        if (!w.walk(0, b.size, 0)) return false
        // An empty handler list passes all(), so only sample entries are required to exist.
        return w.entries.isNotEmpty() && w.entries.all { it == "mp4a" } && w.handlers.all { it == "soun" }
    }

    private class Walk(private val b: ByteArray) {
        val handlers = ArrayList<String>()
        val entries = ArrayList<String>()
        private var budget = WALK_BUDGET

        /** Walk boxes in [begin,end), recursing only into [CONTAINERS]. Strict boundaries:
         *  no overlap, no underflow, no out-of-bounds. The budget caps the number of boxes
         *  visited across the whole walk. */
        fun walk(begin: Int, end: Int, depth: Int): Boolean {
            if (depth > MAX_DEPTH) return false
            var p = begin
            while (p < end) {
                // The budget is shared across all recursion levels and is decremented before the
                // check, so at most WALK_BUDGET - 1 boxes are visited in total.
                if (--budget <= 0) return false
                val rem = end - p
                if (rem < 8) return false
                var size = be32(b, p)
                val type = ascii(b, p + 4)
                var header = 8
                if (size == 1L) { // 64-bit largesize
                    if (rem < 16) return false
                    // A high word of 0x80000000 or more makes size negative, and the check below
                    // rejects it.
                    size = (be32(b, p + 8) shl 32) or be32(b, p + 12)
                    header = 16
                } else if (size == 0L) {
                    size = rem.toLong() // box runs to end of its container / file
                }
                // Since rem is an Int, any size that passes fits in an Int, so the toInt() calls
                // below are exact. size >= header also means p always advances by at least 8.
                if (size < header || size > rem) return false
                val dataStart = p + header
                val boxEnd = p + size.toInt()
                when {
                    type in CONTAINERS -> if (!walk(dataStart, boxEnd, depth + 1)) return false
                    type == "hdlr" -> {
                        if (boxEnd - dataStart < 12) return false
                        // For example, a `soun` handler stored at payload bytes 8..11 records
                        // "soun".
                        handlers.add(ascii(b, dataStart + 8)) // version+flags(4) pre_defined(4) handler(4)
                    }
                    type == "stsd" -> {
                        if (boxEnd - dataStart < 8) return false
                        val count = be32(b, dataStart + 4)
                        // A count of zero is rejected, and the cap bounds the loop below to at
                        // most 8 iterations.
                        if (count < 1L || count > STSD_MAX_ENTRIES) return false
                        var e = dataStart + 8
                        for (i in 0 until count.toInt()) {
                            val erem = boxEnd - e
                            if (erem < 8) return false
                            val esize = be32(b, e)
                            if (esize < 8 || esize > erem) return false
                            entries.add(ascii(b, e + 4))
                            e += esize.toInt()
                        }
                    }
                }
                p += size.toInt()
            }
            return true
        }
    }

    private fun ByteArray.u(i: Int) = this[i].toInt() and 0xFF
    private fun ascii(b: ByteArray, at: Int) = String(b, at, 4, Charsets.ISO_8859_1)
    private fun be32(b: ByteArray, i: Int): Long =
        ((b[i].toLong() and 0xFF) shl 24) or ((b[i + 1].toLong() and 0xFF) shl 16) or
                ((b[i + 2].toLong() and 0xFF) shl 8) or (b[i + 3].toLong() and 0xFF)

    // Largest audio file accepted (8 MiB).
    const val MAX_AUDIO_BYTES = 8 * 1024 * 1024

    // Major brands accepted in the `ftyp` box.
    val AUDIO_BRANDS: Set<String> = setOf("M4A ", "mp42", "isom", "mp41", "iso2")

    private val PNG_SIG = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        '\r'.code.toByte(), '\n'.code.toByte(), 0x1A, '\n'.code.toByte(),
    )
    private val PNG_IHDR = byteArrayOf(
        0, 0, 0, 13, 'I'.code.toByte(), 'H'.code.toByte(), 'D'.code.toByte(), 'R'.code.toByte(),
    )

    private val CONTAINERS = setOf("moov", "trak", "mdia", "minf", "stbl")

    // ftyp size(4) + type(4) + major brand(4) + minor version(4).
    private const val HEADER_MIN = 16
    // Cap on the number of boxes visited in one walk.
    private const val WALK_BUDGET = 4096
    // Largest sample-entry count accepted in an stsd box.
    private const val STSD_MAX_ENTRIES = 8L
    // moov → trak → mdia → minf → stbl → stsd, with headroom.
    private const val MAX_DEPTH = 6
}
