/*
 * Serializable model of a three-way split between miner, supplier and pool.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a key missing from the input still decodes.
 */
@Serializable
data class PoolSplit(
    @SerialName("miner_bps") val minerBps: Int? = null,
    @SerialName("supplier_bps") val supplierBps: Int? = null,
    @SerialName("pool_bps") val poolBps: Int? = null,
)
