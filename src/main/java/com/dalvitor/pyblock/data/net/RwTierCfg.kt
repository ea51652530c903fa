package com.dalvitor.pyblock.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * rw-tier subscription policy: the default grace window and the grace picker presets.
 * Both fields are optional in the payload.
 */
@Serializable
data class RwTierCfg(
    @SerialName("grace_default") val graceDefault: Int? = null,
    @SerialName("grace_presets") val gracePresets: List<Int>? = null,
)
