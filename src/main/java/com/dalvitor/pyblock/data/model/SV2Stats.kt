package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** SV2 pool figures: hashrate (TH/s), workers, blocks, best difficulty. */
@Serializable
data class SV2Stats(
    val hashrate: Double? = null,
    val workers: Int? = null,
    val blocks: Int? = null,
    val bestdiff: Double? = null,
)
