/*
 * Describes one block record decoded with kotlinx.serialization; each field is nullable and
 * defaults to null when its key is missing.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys coinbase_value and pool_sats map onto the camelCase properties.
 */
@Serializable
data class WvBlock(
    val height: Int? = null,
    val ts: Double? = null,
    val finder: String? = null,
    @SerialName("coinbase_value") val coinbaseValue: Long? = null,
    @SerialName("pool_sats") val poolSats: Long? = null,
    val snapshot: String? = null,
)
