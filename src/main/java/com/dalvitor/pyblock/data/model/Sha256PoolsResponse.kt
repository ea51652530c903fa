package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * Response listing the SHA-256 pool endpoints, with the chain it applies to and
 * its verification marker.
 */
@Serializable
data class Sha256PoolsResponse(
    val ok: Boolean = false,
    val chain: String? = null,
    val verified: String? = null,
    val pools: List<PoolEndpoint> = emptyList(),
)
