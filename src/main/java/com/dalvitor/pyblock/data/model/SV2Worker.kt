package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One address mining on SV2: validity, hashrate (TH/s), worker count, its share of the pool
 * (percent), best difficulty and blocks.
 */
@Serializable
data class SV2Worker(
    val address: String = "",
    val valid: Boolean = false,
    val hashrate: Double? = null,
    val workers: Int = 0,
    @SerialName("share_pct") val sharePct: Double? = null,
    val bestdiff: Double? = null,
    val blocks: Int = 0,
) {
    /** Same as [hashrate]; TH/s. */
    val hashrateTh: Double? get() = hashrate

    /** Same as [bestdiff]. */
    val bestDiff: Double? get() = bestdiff
}
