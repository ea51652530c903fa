package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One miner in the current WAVICLES window: identity, hashrate (GH/s), seconds since its last
 * share, its window sats, share of the window (percent) and payout, and why it is unpaid.
 */
@Serializable
data class WvMiner(
    val identity: String? = null,
    @SerialName("hashrate_ghs") val hashrateGhs: Double? = null,
    @SerialName("last_share_s") val lastShareS: Long? = null,
    @SerialName("window_sats") val windowSats: Long? = null,
    @SerialName("share_percent") val sharePercent: Double? = null,
    @SerialName("payout_sats") val payoutSats: Long? = null,
    val payable: Boolean? = null,
    @SerialName("unpaid_reason") val unpaidReason: String? = null,
)
