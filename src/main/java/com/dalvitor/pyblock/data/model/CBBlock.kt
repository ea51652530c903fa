package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A block on the clean-blocks rail: height, time (epoch seconds), size (vB), fees and tx count. */
@Serializable
data class CBBlock(
    val height: Int = 0,
    val ts: Int = 0,
    val vsize: Int = 0,
    @SerialName("fee_sats") val feeSats: Int = 0,
    @SerialName("tx_count") val txCount: Int = 0,
)
