/*
 * Parses a raw Bitcoin transaction, given as hex or bytes, into its txid, the outpoints it spends
 * and its outputs, and returns null on any malformed or out-of-range input. parseHex checks and
 * decodes the hex, then hands the bytes to parse. parse walks the buffer with one cursor p, which
 * its local helpers take and varint advance only when they succeed. For segwit encodings the
 * marker, flag and witness data are skipped, and the txid is hashed over version, body and
 * locktime only.
 */
package com.dalvitor.pyblock.data.wallet

import java.security.MessageDigest

/**
 * Parser de transacoes Bitcoin cruas. ZERO dependencia: calcula txid
 * (double-SHA256 dos bytes sem witness) e extrai inputs/outputs da serialization
 * segwit.
 *
 * Limites fail-closed: <10 bytes, >100 KB, varints implausiveis, hex invalido ->
 * null.
 */
object RawTx {

    const val MAX_BYTES = 100_000
    data class Out(val value: Long, val scriptHex: String)

    /** txid = SHA256(SHA256(tx_sem_witness)), display em hex lowercase (big-endian). */
    data class Parsed(val txid: String, val inputs: List<String>, val outputs: List<Out>,
                      val rbf: Boolean = false /* no BIP125 */)

    fun parseHex(hex: String): Parsed? {
        /**
         * Capping the hex at twice MAX_BYTES keeps the decoded array within the size check in
         * parse, and an odd length cannot form whole bytes.
         */
        if (hex.isEmpty() || hex.length % 2 != 0 || hex.length > 2 * MAX_BYTES) return null
        if (hex.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        val b = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return parse(b)
    }

    fun parse(b: ByteArray): Parsed? {
        if (b.size < 10 || b.size > MAX_BYTES) return null
        var p = 0
        fun take(n: Int): ByteArray? {
            if (n < 0 || n > b.size - p) return null
            return b.copyOfRange(p, p + n).also { p += n }
        }
        // CompactSize: 0-252 literal; 253/254/255 = uint16/32/64 LE.
        fun varint(): Long? {
            // The first byte is masked to 0..255 because Kotlin bytes are signed.
            val f = take(1)?.get(0)?.toInt()?.and(0xff) ?: return null
            val n = when (f) {
                253 -> 2; 254 -> 4; 255 -> 8; else -> return f.toLong()
            }
            val raw = take(n) ?: return null
            var v = 0L
            // The bytes are combined from last to first, so the value is little-endian. For
            // example, 253 followed by 0x10 0x27 gives 0x2710 = 10000.
            for (i in n - 1 downTo 0) v = (v shl 8) or (raw[i].toLong() and 0xff)
            return if (v >= 0) v else null // uint64 > Long.MAX -> implausivel
        }

        val startVersion = take(4) ?: return null
        var segwit = false
        // The 0x00 0x01 pair after the version marks segwit, and skipping it here keeps it out of
        // the hashed body.
        if (b.size - p >= 2 && b[p] == 0.toByte() && b[p + 1] == 1.toByte()) {
            segwit = true
            p += 2
        }
        val bodyStart = p
        val nIn = varint() ?: return null
        if (nIn <= 0 || nIn > 10_000) return null // 0 in = nao e bitcoin tx valida
        val inputs = mutableListOf<String>()
        var rbf = false
        for (i in 0 until nIn.toInt()) {
            val prev = take(32) ?: return null
            val nOut = take(4) ?: return null
            val sLen = varint() ?: return null
            // This check runs before toInt so a huge Long cannot be truncated into a small length.
            if (sLen > b.size) return null // qualquer script > o pacote e fail-closed
            take(sLen.toInt()) ?: return null
            val sq = take(4) ?: return null
            // The sequence is read little-endian, and any input below 0xfffffffe sets rbf.
            if ((0..3).fold(0L) { acc, k -> acc or ((sq[k].toLong() and 0xff) shl (8 * k)) } < 0xfffffffeL)
                rbf = true
            // The outpoint is stored as reversed previous hash, a colon, then the output index as
            // an unsigned 32-bit value.
            inputs.add("${hex(prev.reversedArray())}:${
                (0..3).fold(0L) { acc, k -> acc or ((nOut[k].toLong() and 0xff) shl (8 * k)) }
            }")
        }
        val nOutCount = varint() ?: return null
        if (nOutCount <= 0 || nOutCount > 10_000) return null
        val outputs = mutableListOf<Out>()
        for (i in 0 until nOutCount.toInt()) {
            val raw = take(8) ?: return null
            // The fold takes raw[7] first, so the value is little-endian. A negative result means
            // the top bit is set, and the output is rejected.
            val v = (0..7).fold(0L) { acc, k -> (acc shl 8) or (raw[7 - k].toLong() and 0xff) }
            if (v < 0) return null
            val sLen = varint() ?: return null
            if (sLen > b.size) return null
            val script = take(sLen.toInt()) ?: return null
            outputs.add(Out(v, hex(script)))
        }
        val bodyEnd = p
        // There is one witness stack per input: an item count, then length-prefixed items whose
        // contents are discarded.
        if (segwit) repeat(nIn.toInt()) {
            val items = varint() ?: return null
            if (items > 10_000) return null
            repeat(items.toInt()) {
                val l = varint() ?: return null
                if (l > b.size) return null
                take(l.toInt()) ?: return null
            }
        }
        val locktime = take(4) ?: return null
        if (p != b.size) return null // bytes extras -> nao e uma tx limpa
        // txid sempre sobre a serialization LEGACY (version + inputs + outputs + lock).
        val legacy = startVersion + b.copyOfRange(bodyStart, bodyEnd) + locktime
        val h = MessageDigest.getInstance("SHA-256")
        // The double SHA-256 digest is reversed into the usual display byte order.
        val txid = hex(h.digest(h.digest(legacy)).reversedArray())
        return Parsed(txid, inputs, outputs, rbf)
    }

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
