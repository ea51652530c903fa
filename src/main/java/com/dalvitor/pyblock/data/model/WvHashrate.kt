/*
 * Maps serialized pool_ghs and window_s keys to Kotlin properties; missing keys decode as null.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WvHashrate(
    @SerialName("pool_ghs") val poolGhs: Double? = null,
    @SerialName("window_s") val windowS: Int? = null
)
