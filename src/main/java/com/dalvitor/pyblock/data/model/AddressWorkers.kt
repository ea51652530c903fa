package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** The workers of one address: their count and the list. */
@Serializable
data class AddressWorkers(
    val workers: Int = 0,
    val worker: List<WorkerInfo> = emptyList(),
)
