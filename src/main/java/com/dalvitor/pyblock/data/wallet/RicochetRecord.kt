package com.dalvitor.pyblock.data.wallet

import kotlinx.serialization.Serializable

/**
 * One ricochet send: its hop addresses and their keys, the transactions of the chain ([txids], their [rawTxs]),
 * and how far it got. [status] is `sent`, `failed`, `complete` or `swept`; [failedAtTx] the transaction the
 * broadcast stopped at, with the network's [reason].
 */
@Serializable
data class RicochetRecord(
    val id: String,
    val walletId: String,
    val toAddress: String,
    val amountSats: Long,
    val txids: List<String>,
    val hopAddresses: List<String>,
    val hopWifs: List<String>,
    val rawTxs: List<String>? = null,
    val status: String = "sent",
    val failedAtTx: Int? = null,
    val reason: String? = null,
    val sweepTxid: String? = null,
    /** When the send was made, in epoch milliseconds. */
    val dateMs: Long = System.currentTimeMillis(),
) {
    /** Every transaction of the chain went out. */
    val isComplete: Boolean get() = status == "complete"

    /** The hop whose key holds the coins of a stuck chain: the one the last sent transaction paid. */
    val stuckHopIndex: Int? get() = failedAtTx?.minus(1)?.takeIf { it >= 0 && status == "failed" }
}
