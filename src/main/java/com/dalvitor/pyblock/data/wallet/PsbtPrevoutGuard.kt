package com.dalvitor.pyblock.data.wallet

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/**
 * The pre-sign prevout check: decide whether the input VALUES are the wallet's own before
 * anything is signed.
 *
 * For each input the claimed prevout comes from the PREVIOUS transaction itself
 * (non-witness UTXO): the raw tx is reparsed here and its txid must match the outpoint.
 * Input sats = prevTx.vout[...].value, and its script must be one of the wallet's own
 * scripts — value and script come from the SAME parsed output, never one from each source.
 * Witness UTXO, when present, must agree with it (value + script). Finalized inputs are
 * refused unless allowFinalized=true.
 * Pure arithmetic, no IO.
 */
object PsbtPrevoutGuard {

    enum class Fail {
        NO_INPUTS, NO_OUTPUTS, DUPLICATE_INPUT, PREV_TX_MISSING, PREV_TX_MALFORMED,
        TXID_MISMATCH, VOUT_OUT_OF_RANGE, WITNESS_UTXO_MISMATCH, PRE_FINALIZED,
        NOT_OURS, BAD_VALUE, OUTPUTS_EXCEED_INPUTS, FEE_CAP,
    }

    /**
     * An inputIndex of -1 means the failure belongs to no single input. An example message is
     * "NOT_OURS (input 2)".
     */
    class GuardException(val fail: Fail, val inputIndex: Int = -1) :
        Exception(fail.name + if (inputIndex >= 0) " (input $inputIndex)" else "")
    data class OutputView(val sats: Long, val scriptHex: String)

    class InputView(
        val prevTxid: String,
        val vout: Long,
        val prevTxRaw: ByteArray?,
        val witnessUtxoValue: Long?,
        val witnessUtxoScriptHex: String?,
        val finalized: Boolean,
    )

    data class Verified(
        val inputSats: List<Long>,
        val inTotalSats: Long,
        val outTotalSats: Long,
        val feeSats: Long,
    )

    const val MAX_MONEY = 2_100_000_000_000_000L

    /**
     * Declines with FEE_CAP when the verified fee exceeds [capSats].
     */
    fun checkFeeCap(v: Verified, capSats: Long) {
        // A fee exactly equal to the cap passes.
        if (v.feeSats > capSats) throw GuardException(Fail.FEE_CAP)
    }

    /**
     * [allowFinalized] skips the refusal of finalized inputs; otherwise a finalized input
     * is refused.
     */
    fun verify(
        inputs: List<InputView>,
        outputs: List<OutputView>,
        ownedScriptsHex: Set<String>,
        allowFinalized: Boolean,
    ): Verified {
        if (inputs.isEmpty()) throw GuardException(Fail.NO_INPUTS)
        if (outputs.isEmpty()) throw GuardException(Fail.NO_OUTPUTS)
        // Parsed scripts are lowercase hex, so the owned set is lowercased to compare equal.
        val owned = ownedScriptsHex.map { it.lowercase() }.toSet()
        val seenPrevouts = HashSet<String>()
        val inputSats = ArrayList<Long>(inputs.size)
        var inTotal = 0L
        inputs.forEachIndexed { i, inp ->
            val pt = inp.prevTxid.lowercase()
            // Each outpoint may be spent only once.
            if (!seenPrevouts.add("$pt:${inp.vout}")) throw GuardException(Fail.DUPLICATE_INPUT, i)
            // Finalized inputs are refused (unless allowed) before any prevtx work.
            if (inp.finalized && !allowFinalized) throw GuardException(Fail.PRE_FINALIZED, i)
            // The full previous tx is required even when a witness UTXO is given.
            val raw = inp.prevTxRaw ?: throw GuardException(Fail.PREV_TX_MISSING, i)
            // A malformed prior tx must DECLINE like every other failure, never throw
            // through.
            val prev = runCatching { parseTx(raw) }
                .getOrElse { throw GuardException(Fail.PREV_TX_MALFORMED, i) }
            if (prev.txid != pt) throw GuardException(Fail.TXID_MISMATCH, i)
            // vout is a Long, so it is range-checked before toInt(); 4294967296.toInt() would be 0
            // and silently pick output 0.
            if (inp.vout !in prev.outputs.indices.map(Int::toLong))
                throw GuardException(Fail.VOUT_OUT_OF_RANGE, i)
            val prevout = prev.outputs[inp.vout.toInt()]
            // When a witness UTXO is present, both its value and its script must match the
            // parsed prevout; an input without one is bound by the parsed prevout alone.
            val claimsSegwit = inp.witnessUtxoValue != null || inp.witnessUtxoScriptHex != null
            // A witness UTXO with only one field set also mismatches, because null never equals
            // the parsed value or script.
            if (claimsSegwit && (inp.witnessUtxoValue != prevout.sats ||
                    inp.witnessUtxoScriptHex?.lowercase() != prevout.scriptHex))
                throw GuardException(Fail.WITNESS_UTXO_MISMATCH, i)
            if (prevout.scriptHex !in owned) throw GuardException(Fail.NOT_OURS, i)
            inputSats += prevout.sats
            inTotal = addMoney(inTotal, prevout.sats, i)
        }
        var outTotal = 0L
        outputs.forEach { o ->
            if (o.sats < 0 || o.sats > MAX_MONEY) throw GuardException(Fail.BAD_VALUE)
            outTotal = addMoney(outTotal, o.sats, -1)
        }
        // The outputs must never exceed the verified inputs.
        if (outTotal > inTotal) throw GuardException(Fail.OUTPUTS_EXCEED_INPUTS)
        // The fee is never negative, since outTotal ≤ inTotal was checked above.
        return Verified(inputSats, inTotal, outTotal, inTotal - outTotal)
    }

    /** Range-checked addition (21e14 cap) — a near-MAX value must decline, never overflow
     *  the total into a negative. */
    private fun addMoney(a: Long, b: Long, i: Int): Long {
        // Both operands are at most MAX_MONEY, so their sum stays far below Long.MAX_VALUE and is
        // checked afterwards.
        val s = a + b
        if (b < 0 || s > MAX_MONEY) throw GuardException(Fail.BAD_VALUE, i)
        return s
    }

    class ParsedTx(val txid: String, val outputs: List<OutputView>)

    /**
     * Minimal, STRICT (total-consume) tx parse: legacy and BIP-141 segwit. Counts are
     * bounded by the remaining bytes before any allocation, output values are
     * range-checked, witness items must be readable, and trailing bytes throw. The txid is
     * the double SHA-256 of the non-witness serialization.
     */
    fun parseTx(raw: ByteArray): ParsedTx {
        val r = Reader(raw)
        val nonWitness = ByteArrayOutputStream()
        nonWitness.write(r.take(4))
        /**
         * A segwit tx has the bytes 00 01 after the version. A legacy tx can't start that way
         * here, because a 00 input count is rejected below.
         */
        val legacySegwit = r.remaining() >= 2 && raw[r.pos] == 0.toByte() && raw[r.pos + 1] == 1.toByte()
        if (legacySegwit) r.take(2) // dropped from the txid scope
        val inStart = r.pos
        /**
         * Each input takes at least 36 bytes of prevout, 1 byte of script-length varint and 4
         * bytes of sequence, which is 41.
         */
        val nIn = r.varInt()
        // 41-byte floor per input.
        if (nIn < 1 || nIn > r.remaining() / 41) throw IllegalArgumentException("inputs")
        repeat(nIn.toInt()) {
            r.take(36) // prevout → copied with the inputs below
            val sl = r.varInt()
            if (sl > r.remaining()) throw IllegalArgumentException("script") // verify before allocating
            r.take(sl.toInt())
            r.take(4)
        }
        val nOut = r.varInt()
        /**
         * Each output takes at least 8 bytes of value and 1 byte of script-length varint, which is
         * 9.
         */
        if (nOut < 1 || nOut > r.remaining() / 9) throw IllegalArgumentException("outputs")
        val outs = ArrayList<OutputView>(nOut.toInt())
        repeat(nOut.toInt()) {
            var value = 0L
            // The value is little-endian. A set top bit yields a negative Long, which the check
            // below rejects.
            r.take(8).forEachIndexed { k, x -> value = value or ((x.toLong() and 0xFFL) shl (8 * k)) }
            if (value < 0 || value > MAX_MONEY) // ≤ MAX_MONEY
                throw IllegalArgumentException("value")
            val ls = r.varInt()
            if (ls > r.remaining()) throw IllegalArgumentException("script")
            outs += OutputView(value, r.take(ls.toInt()).hex())
        }
        val inputsTo = r.pos
        /**
         * This copies only vin and vout, so the marker, flag and witnesses stay out of the hash.
         * For a legacy tx the buffer ends up equal to raw.
         */
        nonWitness.write(raw, inStart, inputsTo - inStart) // vin ‖ vout — the txid's tx-part
        if (legacySegwit) {
            repeat(nIn.toInt()) {
                val items = r.varInt()
                // Each item needs at least one length byte, so more items than remaining bytes
                // can't be valid.
                if (items > r.remaining()) throw IllegalArgumentException("witness") // before loop
                repeat(items.toInt()) {
                    val len = r.varInt()
                    if (len > r.remaining()) throw IllegalArgumentException("witness item")
                    r.take(len.toInt())
                }
            }
        }
        nonWitness.write(r.take(4))
        if (r.remaining() != 0) throw IllegalArgumentException("trailing bytes") // total consume
        val digest = MessageDigest.getInstance("SHA-256")
        /**
         * The digest is byte-reversed into the usual txid hex. It is lowercase, to match the
         * lowercased prevTxid compared in verify.
         */
        val txid = digest.digest(digest.digest(nonWitness.toByteArray())).reversedArray().hex()
        return ParsedTx(txid, outs)
    }

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Every overrun throws IllegalArgumentException, which verify turns into PREV_TX_MALFORMED.
     */
    private class Reader(val b: ByteArray) {
        var pos = 0
        fun remaining() = b.size - pos
        fun take(n: Int): ByteArray {
            if (n < 0 || n > remaining()) throw IllegalArgumentException("eof")
            return b.copyOfRange(pos, pos + n).also { pos += n }
        }
        // A 0xff-prefixed count can decode to a negative Long — require ≥ 0.
        fun varInt(): Long {
            val f = take(1)[0].toInt() and 0xFF
            val size = when (f) {
                0xFD -> 2
                0xFE -> 4
                0xFF -> 8
                else -> return f.toLong()
            }
            var v = 0L
            take(size).forEachIndexed { k, x -> v = v or ((x.toLong() and 0xFFL) shl (8 * k)) }
            require(v >= 0) { "varint" }
            return v
        }
    }
}
