package com.dalvitor.pyblock.data.wallet

import android.content.Context

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.LocaleStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.pelrador.Address
import org.pelrador.Descriptor
import org.pelrador.FeeRate
import org.pelrador.Input
import org.pelrador.KeychainKind
import org.pelrador.Network
import org.pelrador.NetworkKind
import org.pelrador.OutPoint
import org.pelrador.Persister
import org.pelrador.SignOptions
import org.pelrador.Transaction
import org.pelrador.TxBuilder
import org.pelrador.Wallet

object RicochetSweep {

    private fun t(ctx: Context, id: Int, vararg a: Any): String = LocaleStore.str(ctx, id, *a)

    private fun unhex(h: String): ByteArray {
        require(h.length % 2 == 0)
        // An odd length fails the require, and non-hex pairs throw NumberFormatException. In
        // sourceWallet both become null through runCatching, while in build they propagate.
        return ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** The stuck hop index if this chain is sweepable: not complete / not already swept, the
     *  failing tx exists with its raw hex, and the stuck hop's WIF is retained. Null otherwise. */
    fun sweepableHop(r: RicochetRecord): Int? {
        // Chains that are complete or already swept never yield a hop.
        if (r.isComplete || r.status == "swept") return null
        val ft = r.failedAtTx ?: return null
        val fh = r.stuckHopIndex ?: return null
        val raws = r.rawTxs ?: return null
        // failedAtTx is 1-based, so ft - 1 indexes rawTxs. Null is returned when that slot is
        // missing or the stuck hop has no stored WIF.
        if (ft - 1 !in raws.indices || fh >= r.hopWifs.size) return null
        return fh
    }

    /** Our own wallet that funded the ricochet: the first wallet whose node knows the origin txid,
     *  else the wallet paid by one of the recorded raw origin tx's outputs. Null when no origin
     *  txid is recorded or it can't be matched. */
    fun sourceWallet(ctx: Context, r: RicochetRecord, wallets: List<VanityWallet>): VanityWallet? {
        val originTxid = r.txids.firstOrNull() ?: return null
        for (w in wallets) {
            // Node knowledge is checked first, and the first wallet in list order wins.
            if (WalletSyncManager.getNode(ctx, w).confStatus(originTxid) != null) return w
        }
        // Fallback: pay-to-us check against the recorded raw origin (hops[0]).
        val rawOrigin = r.rawTxs?.firstOrNull() ?: return null
        val outs = runCatching { Transaction(unhex(rawOrigin)).output() }.getOrNull() ?: return null
        for (w in wallets) {
            val script = runCatching {
                // Only mainnet addresses parse here, and a wallet whose address fails to parse is
                // skipped.
                Address(w.address, Network.BITCOIN).scriptPubkey().toBytes()
            }.getOrNull() ?: continue
            if (outs.any { it.scriptPubkey.toBytes().contentEquals(script) }) return w
        }
        return null
    }

    data class Built(
        val recordId: String,
        val hopIndex: Int,
        val toAddress: String,
        val inputSats: Long,
        val amountSats: Long,
        val feeSats: Long,
        val txid: String,
        val rawHex: String,
    )

    // ── Build: pin the stuck hop's exact UTXO, drain to the user's address ────

    /**
     * Builds the recovery sweep of the stuck hop's UTXO with BDK, using a throwaway single-key
     * `wpkh(WIF)` wallet, and drains it to [toAddress].
     *
     * Checks, each of which throws:
     *  • the WIF's address is this hop's recorded address;
     *  • the failed tx hashes to its recorded txid, is not a coinbase and pays the hop's script;
     *  • exactly ONE input, spending precisely (failed txid, vout), with a two-item witness;
     *  • exactly ONE output, paying the destination;
     *  • the fee is positive, within the absolute cap and at most 5% of the input value.
     */
    suspend fun build(
        ctx: Context,
        r: RicochetRecord,
        toAddress: String,
        feeSatPerVb: Long,
    ): Built = withContext(Dispatchers.Default) {
        val hop = sweepableHop(r) ?: throw IllegalStateException(t(ctx, R.string.ric_sweep_err_not_stuck))

        /**
         * The fee rate is in sat/vB and must fall between 1 and 1000 inclusive.
         */
        require(feeSatPerVb in 1L..1000L) { t(ctx, R.string.ric_sweep_err_fee_rate) }

        // Destination MUST be one of the user's own saved wallets.
        require(WalletStore.wallets.value.any { it.address == toAddress }) {
            t(ctx, R.string.ric_sweep_err_dest)
        }
        val toScript = Address(toAddress, Network.BITCOIN).scriptPubkey()

        // Throwaway single-key wallet holding only the hop's stored key.
        val wif = r.hopWifs[hop]
        val hopWallet = Wallet.createSingle(
            Descriptor("wpkh($wif)", NetworkKind.MAIN),
            Network.BITCOIN,
            Persister.newInMemory(),
        )
        /**
         * A single-key wpkh descriptor yields one address, index 0. It must equal the recorded hop
         * address, or the WIF belongs to another hop.
         */
        val derived = hopWallet.peekAddress(KeychainKind.EXTERNAL, 0u).address
        require(derived.toString() == r.hopAddresses[hop]) { t(ctx, R.string.ric_sweep_err_key) }
        // The hop's P2WPKH script: matching it within the failed tx identifies the stuck-hop UTXO.
        val hopSpk = derived.scriptPubkey().toBytes()

        // The failed tx, checked against its recorded txid.
        val failedTxRaw = unhex(r.rawTxs!![r.failedAtTx!! - 1])
        val failedTx = Transaction(failedTxRaw)
        /**
         * The txid is recomputed from the stored raw bytes, so hex that does not hash to the
         * recorded txid is refused.
         */
        require(failedTx.computeTxid().toString() == r.txids[r.failedAtTx!! - 1]) {
            t(ctx, R.string.ric_sweep_err_key)   // hashes to a different txid → not it
        }
        require(!failedTx.isCoinbase()) { t(ctx, R.string.send_err_immature) }
        /**
         * If the hop script appears in several outputs, only the first one is swept.
         */
        val vout = failedTx.output().indexOfFirst { it.scriptPubkey.toBytes().contentEquals(hopSpk) }
        require(vout >= 0) { t(ctx, R.string.ric_sweep_err_key) }
        val funded = failedTx.output()[vout]
        val inSat = funded.value.toSat().toLong()

        // The hop input is foreign to the throwaway wallet: hand BDK its UTXO directly.
        val outPoint = OutPoint(failedTx.computeTxid(), vout.toUInt())
        val input = Input(
            failedTx,
            funded,
            emptyMap(),
            null,
            null,
            null,
            emptyMap(),
            null,
            null,
            emptyMap(),
            emptyMap(),
            emptyMap(),
            emptyMap(),
            null,
            emptyMap(),
            emptyMap(),
            emptyMap(),
            null,
            null,
            emptyMap(),
            emptyMap(),
        )
        val psbt = TxBuilder()
            .feeRate(FeeRate.fromSatPerVb(feeSatPerVb.toULong()))
            .manuallySelectedOnly()
            .addForeignUtxo(outPoint, input, 107u)   // 107 = P2WPKH satisfaction weight bound
            .drainTo(toScript)
            .finish(hopWallet)

        val signed = hopWallet.sign(
            psbt,
            SignOptions(false, null, false, true, true, true, null),
        )
        /**
         * A false result from sign fails the build before finalization is attempted.
         */
        check(signed) { t(ctx, R.string.ric_sweep_err_sign) }
        val finalized = psbt.finalize()
        check(finalized.couldFinalize) { t(ctx, R.string.ric_sweep_err_sign) }
        val tx = finalized.psbt.extractTx()

        // ── Post-build checks ─
        val ins = tx.input()
        /**
         * A finalized P2WPKH witness holds exactly two items, the signature and the public key.
         */
        require(ins.size == 1 && ins[0].witness.size == 2) { t(ctx, R.string.ric_sweep_err_sign) }
        require(
            ins.size == 1 &&
                ins[0].previousOutput.txid.toString() == outPoint.txid.toString() &&
                ins[0].previousOutput.vout == outPoint.vout,
            // Exactly one input spending exactly the stuck-hop UTXO (recovery spends nothing else).
        ) { t(ctx, R.string.ric_sweep_err_shape) }
        val outs = tx.output()
        require(outs.size == 1 && outs[0].scriptPubkey.toBytes().contentEquals(toScript.toBytes())) {
            // Exactly one output paying the destination.
            t(ctx, R.string.ric_sweep_err_shape)
        }
        val outSat = outs[0].value.toSat().toLong()
        /**
         * drainTo sends everything to the single output, so the fee is whatever the input value
         * leaves over.
         */
        val feeSat = inSat - outSat

        // Fee must be positive, within the absolute cap, and at most 5% of the hop's input value.
        require(feeSat in 1L..5_000_000L) {
            t(ctx, R.string.bdk_err_fee_cap, feeSat, 5_000_000L)
        }
        /**
         * Integer division gives 5% rounded down. For example, an input of 100_000 sats allows at
         * most 5_000 sats of fee, and an input of 19 sats allows 0, which always fails.
         */
        val feeInputCap = inSat / 20
        require(feeSat <= feeInputCap) {
            t(ctx, R.string.bdk_err_fee_sweep, feeSat, feeInputCap)
        }

        Built(
            recordId = r.id, hopIndex = hop, toAddress = toAddress,
            inputSats = inSat, amountSats = outSat, feeSats = feeSat,
            txid = tx.computeTxid().toString(), rawHex = PublicBroadcast.hex(tx.serialize()),
        )
    }

    // ── Broadcast ──

    sealed class Result {
        data class Sent(val txid: String) : Result()
        data class Rejected(val reason: String) : Result()
        object Unreachable : Result()
    }

    // Requires an ONCHAIN spend authorization; marks the record swept once the tx is accepted.
    suspend fun broadcast(ctx: Context, auth: SpendAuthorization.Token, b: Built): Result {
        // The authorization is checked before anything is submitted to the network.
        SpendAuthorization.require(auth, SpendAuthorization.Purpose.ONCHAIN)
        return when (val o = PublicBroadcast.submit(b.rawHex)) {
            PublicBroadcast.Outcome.Accepted -> {
                // Only an accepted broadcast marks the record. Rejected or unreachable results
                // leave it sweepable, so the sweep can be built and sent again.
                RicochetHistory.markSwept(ctx, b.recordId, b.txid)
                Result.Sent(b.txid)
            }
            is PublicBroadcast.Outcome.Rejected -> Result.Rejected(o.reason)
            PublicBroadcast.Outcome.Unreachable -> Result.Unreachable
        }
    }
}
