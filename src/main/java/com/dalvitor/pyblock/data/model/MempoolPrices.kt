/*
 * Serializable wrapper that maps the input's "USD" key to usd, which is 0.0 when the key is
 * absent.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MempoolPrices(
    @SerialName("USD") val usd: Double = 0.0
)
