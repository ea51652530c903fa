/*
 * Serializable request holding platform and bundle strings, both defaulted.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * Default values are omitted from JSON unless encodeDefaults is enabled.
 */
@Serializable
data class AnonRegReq(
    val platform: String = "android",
    val bundle: String    = "com.dalvitor.pyblock"
)
