package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * One miner in the CHIRP draw: its address, whether it is eligible, its draw [weight], how many
 * [days] it has mined and its [power] (H/s).
 */
@Serializable
data class ChirpMiner(
    val address: String = "",
    val eligible: Boolean = false,
    val weight: Double = 0.0,
    val days: Double = 0.0,
    val power: Double = 0.0,
)
