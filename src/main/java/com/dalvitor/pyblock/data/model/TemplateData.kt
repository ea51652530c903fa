package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aggregates of the block template the pool is mining: the height it builds on top of and its tx count and fees. */
@Serializable
data class TemplateData(
    val height: Int = 0,
    @SerialName("tx_count") val txCount: Int = 0,
    @SerialName("fee_sats") val feeSats: Long = 0,
)
