package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** One Node Defender leaderboard line: player name, score and the wave reached. */
@Serializable
data class DefenderScore(
    val name: String = "",
    val score: Long = 0,
    val wave: Int = 0,
)
