package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** CAROUSEL pool figures: hashrate (TH/s), miners, publishing suppliers, best difficulty, luck. */
@Serializable
data class CarouselStats(
    @SerialName("hashrate_th") val hashrateTh: Double? = null,
    val miners: Int? = null,
    val suppliers: Int? = null,
    val bestdiff: Double? = null,
    @SerialName("luck_pct") val luckPct: Double? = null,
    @SerialName("diff_trad") val diffTrad: Double? = null,
)
