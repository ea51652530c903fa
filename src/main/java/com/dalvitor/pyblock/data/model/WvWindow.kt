package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The WAVICLES payout window: identities in it, a sample block value and pool fee (sats), how
 * full it is (percent) and its miners.
 */
@Serializable
data class WvWindow(
    val identities: Int? = null,
    @SerialName("sample_value") val sampleValue: Long? = null,
    @SerialName("sample_fee_sats") val sampleFeeSats: Long? = null,
    @SerialName("fill_percent") val fillPercent: Double? = null,
    val miners: List<WvMiner> = emptyList(),
)
