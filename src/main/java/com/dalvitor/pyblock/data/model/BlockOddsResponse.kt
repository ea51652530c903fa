package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** The chain tip the pool sees: its height and network difficulty. */
@Serializable
data class BlockOddsResponse(
    val height: Int = 0,
    val difficulty: Double = 0.0,
)
