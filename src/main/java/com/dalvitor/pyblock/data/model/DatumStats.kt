/*
 * Decodes a worker count and hashrate from JSON, each zero when its key is missing.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Workers is read from the capitalized key "Workers", and hashrate1m from its own name.
 */
@Serializable
data class DatumStats(
    @SerialName("Workers") val workers: Int = 0,
    val hashrate1m: Double = 0.0
)
