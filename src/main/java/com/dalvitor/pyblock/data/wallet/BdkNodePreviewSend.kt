package com.dalvitor.pyblock.data.wallet

import com.dalvitor.pyblock.R
import kotlinx.coroutines.sync.withLock
import org.pelrador.Address
import org.pelrador.Network

/**
 * Builds the send PSBT without broadcasting it and returns a preview with its
 * fee, chosen inputs and the amount paid to the destination.
 */
internal suspend fun BdkNode.previewSendBody(
    toAddress: String,
    alsoDest: String?,
    sats: Long,
    feeRate: Long,
    sendMax: Boolean,
    selectedKeys: List<String>?,
): BdkNode.SendPreview {
    // Parsed as a mainnet address before the wallet lock is taken, so a bad address fails early.
    val destination = Address(toAddress, Network.BITCOIN)
    val frozenKeys = UtxoMetaStore.frozenKeys(appCtx)
    val dests = setOfNotNull(toAddress, alsoDest)
    val reuse = reuseRequirement(dests, false)
    // Every read of the wallet and its coins happens under walletMutex.
    walletMutex.withLock {
        val wallet = bdk ?: throw IllegalStateException(t(R.string.bdk_err_not_open))
        val utxos = wallet.listUnspent()
        val immatureKeys = immatureKeys(wallet)
        val selectedSet = selectedKeys?.toSet()

        // Build the PSBT; nothing is broadcast here.
        val psbtObj = buildSendPsbt(
            wallet,
            utxos,
            destination,
            sats,
            feeRate,
            sendMax,
            selectedSet,
            frozenKeys,
            immatureKeys,
            reuse,
        )

        // Fee and extraction failures both surface as the fee-verify message, and the original
        // cause is dropped.
        val fee = try {
            psbtObj.fee().toLong()
        } catch (e: Throwable) {
            throw IllegalStateException(t(R.string.bdk_err_fee_verify))
        }
        val tx = try {
            psbtObj.extractTx()
        } catch (e: Throwable) {
            throw IllegalStateException(t(R.string.bdk_err_fee_verify))
        }
        // Immature inputs cannot actually be spent.
        val chosenKeys = tx.input().map {
            "${it.previousOutput.txid}:${it.previousOutput.vout}"
        }
        // The built transaction is rejected outright if any input is immature, so no preview is
        // returned for it.
        if (!CoinMaturity.spendsNone(chosenKeys, immatureKeys)) {
            throw IllegalArgumentException(t(R.string.send_err_immature))
        }
        // Check the fee against the value of the chosen inputs.
        val chosenValue = utxos
            .filter { "${it.outpoint.txid}:${it.outpoint.vout}" in chosenKeys }
            .sumOf { it.txout.value.toSat().toLong() }
        checkFeeCap(fee, chosenValue, sendMax, sats)

        // Sum every output sent to the destination.
        val destScript = destination.scriptPubkey().toBytes().toList()
        // Adds up every output paying the destination script, e.g. outputs of 1000 and 500 give
        // 1500.
        val destinationSats = tx.output()
            .filter { it.scriptPubkey.toBytes().toList() == destScript }
            .sumOf { it.value.toSat().toLong() }

        return BdkNode.SendPreview(fee, chosenKeys, destinationSats, psbtObj.serialize())
    }
}
