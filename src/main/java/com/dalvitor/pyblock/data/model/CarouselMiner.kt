package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member of the CAROUSEL ring: its address, whether it is valid, its player icon and name,
 * plays, points, weight (percent) and next payout.
 */
@Serializable
data class CarouselMiner(
    val address: String = "",
    val valid: Boolean = false,
    @SerialName("play_icon") val playIcon: String = "",
    @SerialName("player_name") val playerName: String? = null,
    @SerialName("play_count") val playCount: Int = 0,
    val points: Long? = null,
    @SerialName("weight_pct") val weightPct: Double? = null,
    @SerialName("payout_ctc") val payoutCtc: Long? = null,
)
