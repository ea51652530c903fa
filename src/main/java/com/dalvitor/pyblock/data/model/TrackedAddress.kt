package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** A payout address the user follows on the mining screens, with an optional label. */
@Serializable
data class TrackedAddress(
    val address: String,
    val label: String? = null,
)
