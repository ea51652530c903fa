/*
 * Serializable wrapper that holds the SV2Worker entries under the key "miners".
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * When "miners" is absent, decoding yields an empty list instead of failing.
 */
@Serializable
data class SV2WorkersResponse(
    val miners: List<SV2Worker> = emptyList()
)
