/*
 * Converts byte arrays to lower-case hex and back.
 */
package com.dalvitor.pyblock.data.mesh

/** Lower-case hex. */
fun ByteArray.toHex(): String = buildString(size * 2) {
    for (b in this@toHex) {
        // Masking maps a negative byte to 0..255, so -1 gives "ff".
        val i = b.toInt() and 0xFF
        append("0123456789abcdef"[i ushr 4])
        append("0123456789abcdef"[i and 0x0F])
    }
}

/** Parse lower/upper hex into bytes; null when malformed. */
fun String.hexToBytes(): ByteArray? {
    if (length % 2 != 0) return null
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        // Character.digit returns -1 for a non-hex character, so one bad character rejects the
        // whole string.
        val hi = Character.digit(this[2 * i], 16)
        val lo = Character.digit(this[2 * i + 1], 16)
        if (hi < 0 || lo < 0) return null
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}
