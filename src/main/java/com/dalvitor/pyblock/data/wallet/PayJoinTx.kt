package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import kotlinx.coroutines.sync.withLock
import org.pelrador.Address
import org.pelrador.Amount
import org.pelrador.Descriptor
import org.pelrador.FeeRate
import org.pelrador.Input
import org.pelrador.Network
import org.pelrador.NetworkKind
import org.pelrador.OutPoint
import org.pelrador.Persister
import org.pelrador.Psbt
import org.pelrador.Transaction
import org.pelrador.TxBuilder
import org.pelrador.Txid
import org.pelrador.Wallet

/** The parts of a collaborative (PayJoin) transaction the wallet side contributes. */
object PayJoinTx {
    /** The coin the receiver adds to the sender's transaction, by its key (`txid:vout`). */
    data class ReceiverCoin(val key: String)

    /**
     * The sender's two transactions for one session: the plain one paying the receiver from the sender's coins
     * alone (the fallback, unsigned) and the joint one that also spends the receiver's coin, signed on the
     * sender's inputs; [extraFeeSats] is what the joint one costs the sender in fee over the plain one.
     */
    data class Proposal(val originalPsbt: String, val jointPsbt: String, val extraFeeSats: Long)

    // A P2PKH input's scriptSig at its largest: a 73-byte signature and an uncompressed key, in weight units.
    private val P2PKH_SATISFACTION_WEIGHT = 4uL * (1uL + 73uL + 1uL + 65uL + 1uL)

    /** The node of wallet [walletId], opened; null when no such wallet is stored. */
    private suspend fun node(ctx: Context, walletId: String): BdkNode? {
        WalletStore.ensureLoaded(ctx)
        val w = WalletStore.wallets.value.firstOrNull { it.id == walletId } ?: return null
        return WalletSyncManager.getNode(ctx, w)
    }

    private fun signer(ctx: Context, walletId: String): Wallet {
        val wif = WalletStore.wif(ctx, walletId) ?: throw IllegalStateException(ctx.getString(R.string.bdk_err_not_open))
        return Wallet.createSingle(Descriptor("pkh($wif)", NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())
    }

    private fun outPoint(key: String): OutPoint {
        val (txid, vout) = key.split(':').let { it[0] to it[1].toUInt() }
        return OutPoint(Txid.fromString(txid), vout)
    }

    /** The raw transaction (hex) that created [coin], when it is an unspent coin of wallet [walletId]. */
    suspend fun coinTx(ctx: Context, walletId: String, coin: ReceiverCoin): String? {
        val node = node(ctx, walletId) ?: return null
        if (node.unspentOutputs().none { it.key == coin.key }) return null
        val wallet = node.bdk ?: return null
        val txid = coin.key.substringBefore(':')
        return node.walletMutex.withLock {
            wallet.transactions().firstOrNull { it.transaction.computeTxid().toString() == txid }?.transaction
        }?.let { PublicBroadcast.hex(it.serialize()) }
    }

    /**
     * The sender's side: pays [sats] to [address] at [feeRate] sat/vB from the [selected] coins of wallet
     * [walletId], once plainly and once with the receiver's [coin] (created by [coinTxHex]) added, whose value
     * goes back to [address] on top of [sats]. The sender pays the whole fee.
     */
    suspend fun propose(
        ctx: Context, walletId: String, selected: List<String>, address: String, sats: Long, feeRate: Long,
        coin: ReceiverCoin, coinTxHex: String,
    ): Proposal {
        val node = node(ctx, walletId) ?: throw IllegalStateException(ctx.getString(R.string.bdk_err_not_open))
        val original = node.previewSend(address, sats, feeRate, false, selected, null)
        val prev = Transaction(ChainTags.hex(coinTxHex) ?: throw IllegalArgumentException("coin transaction"))
        val vout = coin.key.substringAfter(':').toInt()
        val coinValue = prev.output()[vout].value.toSat().toLong()
        val foreign = Input(prev, null, emptyMap(), null, null, null, emptyMap(), null, null, emptyMap(), emptyMap(),
            emptyMap(), emptyMap(), null, emptyMap(), emptyMap(), emptyMap(), null, null, emptyMap(), emptyMap())
        val joint = node.walletMutex.withLock {
            val wallet = node.bdk ?: throw IllegalStateException(ctx.getString(R.string.bdk_err_not_open))
            TxBuilder().feeRate(FeeRate.fromSatPerVb(feeRate.toULong()))
                .addUtxos(selected.map(::outPoint)).manuallySelectedOnly()
                .addForeignUtxo(outPoint(coin.key), foreign, P2PKH_SATISFACTION_WEIGHT)
                .addRecipient(Address(address, Network.BITCOIN).scriptPubkey(), Amount.fromSat((sats + coinValue).toULong()))
                .finish(wallet)
        }
        signer(ctx, walletId).sign(joint, null)
        return Proposal(original.psbtB64, joint.serialize(), joint.fee().toLong() - original.feeSats)
    }

    /**
     * The receiver's side: signs its [coin] in the sender's joint [psbtB64] when the transaction spends that coin
     * and pays [address] at least the coin's value plus [sats]; returns the finished transaction, or null when
     * it doesn't or can't be finished.
     */
    suspend fun countersign(
        ctx: Context, walletId: String, psbtB64: String, coin: ReceiverCoin, address: String, sats: Long,
    ): Transaction? {
        val coinTx = coinTx(ctx, walletId, coin) ?: return null
        val coinValue = RawTx.parseHex(coinTx)?.outputs?.getOrNull(coin.key.substringAfter(':').toInt())?.value ?: return null
        val psbt = runCatching { Psbt(psbtB64) }.getOrNull() ?: return null
        val view = RawTx.parse(psbt.extractTx().serialize()) ?: return null
        val script = PublicBroadcast.hex(Address(address, Network.BITCOIN).scriptPubkey().toBytes())
        if (coin.key !in view.inputs || view.outputs.filter { it.scriptHex == script }.sumOf { it.value } < coinValue + sats) return null
        if (node(ctx, walletId)?.unspentOutputs()?.any { it.key != coin.key && it.key in view.inputs } != false) return null
        if (!signer(ctx, walletId).sign(psbt, null)) return null
        return psbt.extractTx()
    }

    /** Broadcasts [tx] through the explorers and takes it into wallet [walletId]; returns its txid. */
    suspend fun broadcast(ctx: Context, walletId: String, tx: Transaction): String {
        val txid = tx.computeTxid().toString()
        when (val o = PublicBroadcast.submit(PublicBroadcast.hex(tx.serialize()))) {
            is PublicBroadcast.Outcome.Rejected -> throw PublicBroadcast.RejectedException(o.reason)
            PublicBroadcast.Outcome.Unreachable -> throw PublicBroadcast.UncertainException(txid)
            PublicBroadcast.Outcome.Accepted -> Unit
        }
        record(ctx, walletId, tx)
        return txid
    }

    /** Takes [tx], broadcast by the other party, into wallet [walletId]. */
    suspend fun record(ctx: Context, walletId: String, tx: Transaction) {
        node(ctx, walletId)?.record(tx)
    }

    /** Signs and broadcasts the sender's plain [originalPsbt] from wallet [walletId]; returns its txid. */
    suspend fun sendOriginal(ctx: Context, walletId: String, originalPsbt: String): String =
        (node(ctx, walletId) ?: throw IllegalStateException(ctx.getString(R.string.bdk_err_not_open))).send(originalPsbt)
}
