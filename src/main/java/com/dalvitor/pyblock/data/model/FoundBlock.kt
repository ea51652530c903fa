package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One block found by a pool: its height, who found it and through which pool/stratum, whether it
 * was valid, when ([dateTime], epoch seconds) and its proof-of-work algorithm ([result]).
 */
@Serializable
data class FoundBlock(
    val height: Int = 0,
    val miner: String? = null,
    val source: String? = null,
    val valid: Boolean? = null,
    @SerialName("date_time") val dateTime: Int? = null,
    val result: String? = null,
    val pool: String? = null,
    /** The relay that announced the block, if any. */
    val relay: String? = null,
) {
    /** Whether the block is a SHA-256 one. */
    val isSha256: Boolean get() = result.equals("sha256", ignoreCase = true)

    /** The pool/stratum that found it ("chirp", "carousel", "sv2", …), lowercase; falls back to the source. */
    val protocolName: String get() = (pool ?: source ?: "").lowercase()

    /** When it was found, epoch seconds. */
    val timestamp: Int? get() = dateTime
}
