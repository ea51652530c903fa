package com.dalvitor.pyblock.data.util

/**
 * Bech32 (BIP-173) and Bech32m (BIP-350): the text form of NIP-19 keys (`npub1…`, `nsec1…`)
 * and of segwit addresses (`bc1q…` v0, `bc1p…` v1+).
 */
object Bech32 {

    enum class Variant(internal val const: Int) { BECH32(1), BECH32M(0x2bc830a3) }

    /** A decoded string: human-readable part, 5-bit data words (checksum removed), variant. */
    class Decoded(val hrp: String, val words: ByteArray, val variant: Variant)

    /** A segwit output: witness version and program. */
    class Segwit(val version: Int, val program: ByteArray)

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    private fun polymod(values: ByteArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor (v.toInt() and 0xff)
            for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor gen[i]
        }
        return chk
    }

    private fun hrpExpand(hrp: String): ByteArray {
        val out = ByteArray(hrp.length * 2 + 1)
        hrp.forEachIndexed { i, c ->
            out[i] = (c.code ushr 5).toByte()
            out[i + hrp.length + 1] = (c.code and 31).toByte()
        }
        return out
    }

    /** Encodes 5-bit [words] under [hrp]; the result is lower case. */
    fun encodeWords(hrp: String, words: ByteArray, variant: Variant = Variant.BECH32): String {
        val h = hrp.lowercase()
        val mod = polymod(hrpExpand(h) + words + ByteArray(6)) xor variant.const
        val sb = StringBuilder(h).append('1')
        for (w in words) sb.append(CHARSET[w.toInt()])
        for (i in 0 until 6) sb.append(CHARSET[(mod ushr (5 * (5 - i))) and 31])
        return sb.toString()
    }

    /**
     * Decodes any bech32 or bech32m string; null when it is malformed: mixed case, a character
     * outside US-ASCII 33..126 or the data alphabet, no separator, an empty hrp, fewer than six
     * checksum characters, more than [limit] characters, or a checksum that matches neither variant.
     */
    fun decodeWords(s: String, limit: Int = 90): Decoded? {
        if (s.length > limit || s.any { it.code < 33 || it.code > 126 }) return null
        if (s.lowercase() != s && s.uppercase() != s) return null
        val str = s.lowercase()
        val sep = str.lastIndexOf('1')
        if (sep < 1 || sep + 7 > str.length) return null
        val hrp = str.substring(0, sep)
        val data = ByteArray(str.length - sep - 1)
        for (i in data.indices) {
            val v = CHARSET.indexOf(str[sep + 1 + i])
            if (v < 0) return null
            data[i] = v.toByte()
        }
        val variant = when (polymod(hrpExpand(hrp) + data)) {
            Variant.BECH32.const -> Variant.BECH32
            Variant.BECH32M.const -> Variant.BECH32M
            else -> return null
        }
        return Decoded(hrp, data.copyOf(data.size - 6), variant)
    }

    /** Regroups bits; null when [pad] is off and the input leaves non-zero or too many bits over. */
    fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean): ByteArray? {
        var acc = 0
        var bits = 0
        val out = java.io.ByteArrayOutputStream()
        val maxv = (1 shl to) - 1
        for (b in data) {
            val v = b.toInt() and 0xff
            if (v ushr from != 0) return null
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) {
                bits -= to
                out.write((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            if (bits > 0) out.write((acc shl (to - bits)) and maxv)
        } else if (bits >= from || ((acc shl (to - bits)) and maxv) != 0) {
            return null
        }
        return out.toByteArray()
    }

    /** NIP-19 form of [data] (bytes) under [hrp], e.g. `npub1…` for a 32-byte public key. */
    fun encode(hrp: String, data: ByteArray): String =
        encodeWords(hrp, convertBits(data, 8, 5, true)!!)

    /**
     * NIP-19 decode: (hrp, bytes), or null when [s] is not valid bech32 (bech32m is refused here).
     * No 90-character cap: NIP-19 TLV entities run longer.
     */
    fun decode(s: String): Pair<String, ByteArray>? {
        val d = decodeWords(s, limit = 5000) ?: return null
        if (d.variant != Variant.BECH32) return null
        val bytes = convertBits(d.words, 5, 8, false) ?: return null
        return d.hrp to bytes
    }

    /** The segwit address of [program] with witness [version] under [hrp] (`bc`, `tb`, `bcrt`). */
    fun encodeSegwit(hrp: String, version: Int, program: ByteArray): String =
        encodeWords(
            hrp,
            byteArrayOf(version.toByte()) + convertBits(program, 8, 5, true)!!,
            if (version == 0) Variant.BECH32 else Variant.BECH32M,
        )

    /**
     * Decodes a segwit address for [hrp] under the BIP-173/350 rules: version 0..16, v0 with
     * bech32 and a 20- or 32-byte program, v1+ with bech32m and a 2..40-byte program.
     */
    fun decodeSegwit(hrp: String, addr: String): Segwit? {
        val d = decodeWords(addr) ?: return null
        if (d.hrp != hrp.lowercase() || d.words.isEmpty()) return null
        val version = d.words[0].toInt()
        if (version > 16) return null
        val program = convertBits(d.words.copyOfRange(1, d.words.size), 5, 8, false) ?: return null
        if (program.size !in 2..40) return null
        if (version == 0 && program.size != 20 && program.size != 32) return null
        val want = if (version == 0) Variant.BECH32 else Variant.BECH32M
        if (d.variant != want) return null
        return Segwit(version, program)
    }
}
