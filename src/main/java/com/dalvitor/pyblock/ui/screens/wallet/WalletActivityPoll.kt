/*
 * Polls the mempool of each wallet, turns every transaction paying it a positive amount into a
 * pending ActRow, and publishes the list into shared state every 20 seconds. The loop never ends
 * by itself, so cancelling its coroutine stops it.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.data.wallet.MempoolParse
import com.dalvitor.pyblock.data.wallet.VanityWallet

import kotlinx.coroutines.delay

/** The wallets the poll reads, as they stand when a pass starts. */
private fun walletActivityWallets(wallets: State<List<VanityWallet>>): List<VanityWallet> = wallets.value

private fun setPendingRows(pending: MutableState<List<ActRow>>, rows: List<ActRow>) { pending.value = rows }

/** Incoming payments to the wallets still in the mempool, as pending rows, every 20 s. */
internal suspend fun pollWalletMempool(wallets: State<List<VanityWallet>>, pending: MutableState<List<ActRow>>) {
    while (true) {
        val out = mutableListOf<ActRow>()
        for (w in walletActivityWallets(wallets)) {
            // A failed request gives that wallet no rows this pass rather than ending the poll.
            val txs = try { ApiClient.api.walletMempool(w.address).txs } catch (e: Exception) { emptyList() }
            for (tx in txs) {
                val inc = MempoolParse.incomingSats(w.address, tx.hex)
                if (inc > 0) out.add(
                    ActRow(tx.txid + w.id, tx.txid, inc, w.address, w.label, 0,
                        if (tx.seen > 0) tx.seen else System.currentTimeMillis() / 1000, null)
                )
            }
        }
        // Replaces the whole list, so transactions gone from the mempool drop out.
        setPendingRows(pending, out)
        delay(20_000)
    }
}
