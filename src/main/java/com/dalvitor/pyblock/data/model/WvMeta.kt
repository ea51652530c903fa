/*
 * Serializable snapshot metadata that maps snake_case JSON keys to nullable properties; each
 * defaults to null, so any key may be absent.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WvMeta(
    @SerialName("last_snapshot") val lastSnapshot: String? = null,
    @SerialName("snapshot_tag") val snapshotTag: String? = null,
    @SerialName("carry_forward") val carryForward: Boolean? = null,
    @SerialName("carry_total_sats") val carryTotalSats: Long? = null,
)
