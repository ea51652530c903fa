package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One point of a hashrate history: time (epoch seconds) and hashrate (TH/s). */
@Serializable
data class HashratePoint(
    val ts: Int = 0,
    @SerialName("hashrate_th") val hashrateTh: Double = 0.0,
) {
    /** Same as [ts]. */
    val timestamp: Int get() = ts
}
