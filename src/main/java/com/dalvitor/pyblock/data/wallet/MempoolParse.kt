package com.dalvitor.pyblock.data.wallet

import com.dalvitor.pyblock.data.crypto.VanityCrypto

/**
 * Defensive, bounds-checked parser for a raw transaction. Every read returns null on truncation
 * instead of throwing.
 */
object MempoolParse {
    /** Sum the satoshis this raw tx pays to `address` (base58 P2PKH decoded to its 20-byte
     *  hash compared against each output script), or 0 for any non-P2PKH address or failed parse. */
    fun incomingSats(address: String, txHex: String): Long {
        val decoded = VanityCrypto.base58Decode(address) ?: return 0L
        // 25 bytes are 1 version byte, a 20-byte hash and a 4-byte checksum.
        if (decoded.size != 25) return 0L // only P2PKH
        val hash = decoded.copyOfRange(1, 21)
        val p2pkhScript = byteArrayOf(0x76, 0xA9.toByte(), 0x14) + hash + byteArrayOf(0x88.toByte(), 0xAC.toByte())
        val b = hexToBytes(txHex) ?: return 0L
        val p = intArrayOf(0)
        // The one-element array is a read cursor shared by u8, take and varint.
        fun u8(): Int? { if (p[0] >= b.size) return null; return b[p[0]++].toInt() and 0xFF }
        fun take(n: Int): ByteArray? { if (n < 0 || p[0] + n > b.size) return null; val s = b.copyOfRange(p[0], p[0] + n); p[0] += n; return s }
        fun varint(): Long? {
            val f = u8() ?: return null
            return when {
                f < 0xFD -> f.toLong()
                // 0xFD, 0xFE and 0xFF prefix 2-, 4- and 8-byte little-endian counts.
                f == 0xFD -> { val w = take(2) ?: return null; (w[0].toLong() and 0xFF) or ((w[1].toLong() and 0xFF) shl 8) }
                f == 0xFE -> { val w = take(4) ?: return null; w.withIndex().fold(0L) { acc, (i, v) -> acc or ((v.toLong() and 0xFF) shl (8 * i)) } }
                else -> { val w = take(8) ?: return null; w.withIndex().fold(0L) { acc, (i, v) -> acc or ((v.toLong() and 0xFF) shl (8 * i)) } }
            }
        }
        take(4) ?: return 0L // version
        // A 0x00 marker followed by a 0x01 flag means segwit. Witness data follows the outputs, so
        // it is never read.
        if (p[0] + 1 < b.size && (b[p[0]].toInt() and 0xFF) == 0 && (b[p[0] + 1].toInt() and 0xFF) == 1) { // segwit marker+flag
            p[0] += 2
        }
        val inCount = varint() ?: return 0L
        for (n in 0L until inCount) { // inputs: outpoint(32+4) + script + sequence(4)
            take(32) ?: return 0L; take(4) ?: return 0L
            val len = varint() ?: return 0L; take(len.toInt()) ?: return 0L
            take(4) ?: return 0L
        }
        val outCount = varint() ?: return 0L
        var sats = 0L
        for (n in 0L until outCount) {
            // If an output is cut short, the sats already summed are returned, while a cut in the
            // inputs returns 0.
            val value = take(8) ?: return sats
            val scriptLen = varint() ?: return sats
            val script = take(scriptLen.toInt()) ?: return sats
            // The output value is an 8-byte little-endian satoshi count.
            if (script.contentEquals(p2pkhScript)) sats += (0 until 8).sumOf { i -> (value[i].toLong() and 0xFF) shl (8 * i) }
        }
        return sats
    }

    private fun hexToBytes(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        return try { ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() } } catch (_: Exception) { null }
    }
}
