/*
 * Holds one pool record for kotlinx.serialization, mapping snake_case serialized keys onto
 * properties and nesting a WvDatum.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any key still decodes, leaving that property
 * null instead of failing.
 */
@Serializable
data class WvPool(
    val address: String? = null,
    val advertise: String? = null,
    val tag: String? = null,
    @SerialName("fee_bps") val feeBps: Int? = null,
    @SerialName("stratum_fee_bps") val stratumFeeBps: Int? = null,
    @SerialName("min_payout") val minPayout: Long? = null,
    @SerialName("window_multiple") val windowMultiple: Int? = null,
    val datum: WvDatum? = null,
)
