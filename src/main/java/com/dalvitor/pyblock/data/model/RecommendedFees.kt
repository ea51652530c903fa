package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** mempool's recommended fee rates (sat/vB; field names as the API gives them). */
@Serializable
data class RecommendedFees(
    val fastestFee: Double = 0.0,
    val halfHourFee: Double = 0.0,
    val hourFee: Double = 0.0,
    val economyFee: Double = 0.0,
    val minimumFee: Double = 0.0,
)
