package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A hashrate order delivered to an address: the pool port, status ("pending_payment", "paid",
 * "submitted", "active", "settled", "expired", "failed"), budget and how much of it is used.
 */
@Serializable
data class AddressOrder(
    val id: String = "",
    val port: Int = 0,
    val status: String = "",
    @SerialName("total_sats") val totalSats: Long = 0,
    @SerialName("amount_sats") val amountSats: Long = 0,
    @SerialName("consumed_sat") val consumedSat: Long = 0,
    @SerialName("hashrate_phs") val hashratePhs: Double = 0.0,
    @SerialName("duration_h") val durationH: Double = 0.0,
    @SerialName("pct_consumed") val pctConsumed: Double = 0.0,
    @SerialName("error_msg") val errorMsg: String? = null,
)
