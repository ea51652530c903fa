package com.dalvitor.pyblock.data.wallet

/**
 * Checks a claimed output `(txid, vout, sats, coinbase)` against a decoded
 * transaction:
 *   - `hexTxid` is present and equals the claim's `txid` (ignoring case);
 *   - `vout` is a valid index into `outs`;
 *   - **the value** — the claim's `sats` is positive and equals
 *     `outs[vout].sats`;
 *   - **the script** — `outs[vout].scriptHex` equals `ourScriptHex`
 *     (ignoring case);
 *   - **the coinbase flag** — the claim's `coinbase` equals `hexIsCoinbase`.
 *
 * Every check is total: when a precondition fails the result is `false`
 * rather than an exception.
 */
object SeedVerify {
    data class Claim(val txid: String, val vout: Int, val sats: Long, val coinbase: Boolean)
    data class Out(val sats: Long, val scriptHex: String)

    fun verify(
        claim: Claim,
        hexTxid: String?,
        outs: List<Out>,
        hexIsCoinbase: Boolean,
        ourScriptHex: String,
    ): Boolean {
        /**
         * A missing txid fails; differences in hex case are ignored.
         */
        if (hexTxid == null || !hexTxid.equals(claim.txid, ignoreCase = true)) return false
        /**
         * Bounds are checked before indexing, so a negative or too-large vout returns false
         * instead of throwing.
         */
        if (claim.vout !in outs.indices) return false
        val out = outs[claim.vout]
        /**
         * A zero or negative claim fails even when the output holds that same value.
         */
        if (claim.sats <= 0 || out.sats != claim.sats) return false
        if (!out.scriptHex.equals(ourScriptHex, ignoreCase = true)) return false
        if (claim.coinbase != hexIsCoinbase) return false
        return true
    }
}
