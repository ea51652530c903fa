package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * CHIRP pool figures: hashrate (TH/s), workers, blocks and draw candidates, plus the eligibility
 * floor a miner must reach ([minDays] of mining, [minPower] H/s).
 */
@Serializable
data class ChirpStats(
    val hashrate: Double? = null,
    val workers: Int? = null,
    val blocks: Int? = null,
    val candidates: Int? = null,
    @SerialName("min_days") val minDays: Double = 0.0,
    @SerialName("min_power") val minPower: Double = 0.0,
)
