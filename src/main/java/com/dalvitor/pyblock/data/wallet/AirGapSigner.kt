package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.R
import org.pelrador.Address
import org.pelrador.Descriptor
import org.pelrador.Network
import org.pelrador.NetworkKind
import org.pelrador.Persister
import org.pelrador.Psbt
import org.pelrador.PsbtParseException
import org.pelrador.Wallet

/**
 * Air-gap signing: signs a PSBT brought in from another device with the keys on this phone, and broadcasts a PSBT
 * that is fully signed. Both need an on-chain spend authorization.
 */
object AirGapSigner {
    /** Why an air-gap step failed, told to the user by [message]. */
    class AirGapException(val reason: Int) : Exception() {
        fun message(ctx: Context): String = ctx.getString(reason)
    }

    private fun psbt(b64: String): Psbt = try {
        Psbt(b64.trim())
    } catch (e: PsbtParseException) {
        throw AirGapException(R.string.ag_err_psbt)
    }

    /** Signs the inputs of [b64] that this phone's keys own; returns the PSBT with the signatures, in base64. */
    fun sign(ctx: Context, auth: SpendAuthorization.Token, b64: String): String {
        SpendAuthorization.require(auth, SpendAuthorization.Purpose.ONCHAIN)
        val p = psbt(b64)
        val before = p.serialize()
        WalletStore.ensureLoaded(ctx)
        // Nothing is signed before each input is shown, by its previous transaction, to be a coin of these keys.
        val owned = WalletStore.wallets.value.filter { WalletStore.wif(ctx, it.id) != null }.map { scriptHex(it.address) }.toSet()
        try {
            PsbtPrevoutGuard.checkFeeCap(verify(p, owned), FeeCaps.MAX_FEE_SATS)
        } catch (e: PsbtPrevoutGuard.GuardException) {
            throw AirGapException(if (e.fail == PsbtPrevoutGuard.Fail.FEE_CAP) R.string.bdk_err_fee_cap_psbt else R.string.ag_err_unverified_inputs)
        }
        for (w in WalletStore.wallets.value) {
            val wif = WalletStore.wif(ctx, w.id) ?: continue
            Wallet.createSingle(Descriptor("pkh($wif)", NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())
                .sign(p, null)
        }
        val after = p.serialize()
        if (after == before) throw AirGapException(R.string.ag_err_no_key)
        return after
    }

    /** The output script of [address], in hex. */
    internal fun scriptHex(address: String): String = PublicBroadcast.hex(Address(address, Network.BITCOIN).scriptPubkey().toBytes())

    /**
     * [p]'s inputs (outpoint, previous transaction, witness UTXO, finalized) and outputs through [PsbtPrevoutGuard]
     * against the [owned] scripts (hex); throws its [PsbtPrevoutGuard.GuardException].
     */
    internal fun verify(p: Psbt, owned: Set<String>): PsbtPrevoutGuard.Verified {
        val tx = p.extractTx()
        return PsbtPrevoutGuard.verify(
            p.input().zip(tx.input()) { i, t ->
                PsbtPrevoutGuard.InputView(t.previousOutput.txid.toString(), t.previousOutput.vout.toLong(), i.nonWitnessUtxo?.serialize(),
                    i.witnessUtxo?.value?.toSat()?.toLong(), i.witnessUtxo?.scriptPubkey?.toBytes()?.let(PublicBroadcast::hex),
                    i.finalScriptSig != null || i.finalScriptWitness != null)
            },
            tx.output().map { PsbtPrevoutGuard.OutputView(it.value.toSat().toLong(), PublicBroadcast.hex(it.scriptPubkey.toBytes())) },
            owned, false,
        )
    }

    /** Finalizes [b64] and broadcasts it; returns the txid. */
    suspend fun broadcast(ctx: Context, auth: SpendAuthorization.Token, b64: String): String {
        SpendAuthorization.require(auth, SpendAuthorization.Purpose.ONCHAIN)
        val f = psbt(b64).finalize()
        if (!f.couldFinalize) throw AirGapException(R.string.ag_err_not_final)
        val tx = f.psbt.extractTx()
        val txid = tx.computeTxid().toString()
        return when (val o = PublicBroadcast.submit(PublicBroadcast.hex(tx.serialize()))) {
            PublicBroadcast.Outcome.Accepted -> txid
            is PublicBroadcast.Outcome.Rejected -> throw PublicBroadcast.RejectedException(o.reason)
            PublicBroadcast.Outcome.Unreachable -> throw PublicBroadcast.UncertainException(txid)
        }
    }
}
