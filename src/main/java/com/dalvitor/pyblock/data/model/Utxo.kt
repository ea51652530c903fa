package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * An unspent output paying a tracked address: outpoint, value (sats), confirmation height (0 while
 * unconfirmed) and whether it is a coinbase. Pool payout rows also carry the [payout] and [fees]
 * in BTC and a [status] (null or blank for a candidate).
 */
@Serializable
data class Utxo(
    val txid: String = "",
    val vout: Int = 0,
    val value: Long = 0,
    val height: Int = 0,
    val coinbase: Boolean = false,
    val payout: Double? = null,
    val fees: Double? = null,
    val status: String? = null,
)
