/*
 * One serializable history sample: time `t` and a nullable hashrate, each defaulting to 0 or null
 * when missing from the input.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WvHistoryPoint(
    val t: Long = 0,
    @SerialName("hashrate_ghs") val hashrateGhs: Double? = null,
)
