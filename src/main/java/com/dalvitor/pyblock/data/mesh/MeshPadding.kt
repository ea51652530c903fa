package com.dalvitor.pyblock.data.mesh

/**
 * Fixed-block padding: value p in [1..255] appended p times; removed when the final
 * byte (p) fits the data and the last p bytes all equal p.
 */
object MeshPadding {
    private val blocks = intArrayOf(256, 512, 1024, 2048)

    fun pad(data: ByteArray, target: Int): ByteArray {
        if (data.size >= target) return data
        val needed = target - data.size
        // Over 255 bytes cannot be encoded in one byte, so data is returned unpadded. For example,
        // 100 bytes padded to 256 adds 156 bytes of 156, but to 512 it is unchanged.
        if (needed <= 0 || needed > 255) return data
        return data + ByteArray(needed) { needed.toByte() }
    }

    fun unpad(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        val last = data.last()
        val paddingLength = last.toInt() and 0xFF
        // A final byte of 0, or one larger than the data, means no padding.
        if (paddingLength <= 0 || paddingLength > data.size) return data
        val start = data.size - paddingLength
        for (i in start until data.size) if (data[i] != last) return data
        return data.copyOfRange(0, data.size - paddingLength)
    }

    fun optimalBlockSize(size: Int): Int {
        // Leaves 16 bytes of headroom. 240 maps to 256, 241 to 512, and above 2032 the size itself
        // is returned.
        val total = size + 16
        for (b in blocks) if (total <= b) return b
        return size
    }
}
