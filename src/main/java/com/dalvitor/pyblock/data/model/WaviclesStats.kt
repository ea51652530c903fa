package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional, and a
 * missing key decodes to null or an empty list; connectionsOpen is read from the connections_open
 * key.
 */
@Serializable
data class WaviclesStats(
    val ok: Boolean? = null,
    val chain: String? = null,
    val hashrate: WvHashrate? = null,
    val gateways: Int? = null,
    @SerialName("connections_open") val connectionsOpen: Int? = null,
    val pool: WvPool? = null,
    val wavicles: WvMeta? = null,
    val window: WvWindow? = null,
    val blocks: List<WvBlock> = emptyList(),
    val clients: List<WvClient> = emptyList(),
    val node: WvNode? = null,
    /** Seconds the pool has been listening for miners without a restart. */
    val listening: Long? = null,
)
