package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What OCEAN (the DATUM pool) reports for an address: workers, hashrate (GH/s), unpaid and
 * lifetime earnings (BTC, as text) and blocks found.
 */
@Serializable
data class OceanData(
    val workers: Workers = Workers(),
    val hashrate: Hashrate = Hashrate(),
    val unpaid: Unpaid = Unpaid(),
    val lifetime: Lifetime = Lifetime(),
) {
    @Serializable
    data class Workers(val active: Int = 0, val count: Int = 0)

    @Serializable
    data class Hashrate(val current: Double = 0.0, @SerialName("avg_24h") val avg24h: Double = 0.0)

    @Serializable
    data class Unpaid(val unpaid: String? = null, @SerialName("blocks_found") val blocksFound: Int? = null)

    @Serializable
    data class Lifetime(val lifetime: String? = null, @SerialName("est_per_day") val estPerDay: String? = null)

    /** Whether OCEAN knows anything about the address. */
    val hasData: Boolean
        get() = workers.count > 0 || hashrate.avg24h > 0 || unpaid.unpaid != null || lifetime.lifetime != null
}
