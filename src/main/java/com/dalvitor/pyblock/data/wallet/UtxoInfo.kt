package com.dalvitor.pyblock.data.wallet

/**
 * An unspent coin of one of the wallets, as the coin lists show it: [key] is `txid:vout`; [label] and [frozen] come
 * from [UtxoMetaStore].
 */
data class UtxoInfo(
    val key: String,
    val txid: String,
    val vout: Int,
    val valueSats: Long,
    val walletId: String,
    val address: String,
    val confirmations: Int,
    val isCoinbase: Boolean,
    val immature: Boolean,
    val label: String = "",
    val frozen: Boolean = false,
    /** The label of the wallet holding the coin. */
    val walletLabel: String = "",
)
