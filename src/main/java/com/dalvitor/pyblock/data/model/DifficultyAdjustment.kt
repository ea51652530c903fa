package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** mempool's difficulty-adjustment estimate (field names as the API gives them). */
@Serializable
data class DifficultyAdjustment(
    val progressPercent: Double = 0.0,
    val difficultyChange: Double = 0.0,
    val estimatedRetargetDate: Long = 0,
    val remainingBlocks: Int = 0,
    val remainingTime: Long = 0,
    val nextRetargetHeight: Int = 0,
)
