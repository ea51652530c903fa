package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A connected stratum client (miner) as reported by the pool API.
 *
 *  * `gateway`       — the gateway tag the client is connected through.
 *  * `accepted`      — accepted shares reported for the client.
 *  * `connected_s`   — seconds since the client connected.
 *  * `last_share_s`  — seconds since the last accepted share.
 *  * `last_share_ts` — timestamp of the last accepted share.
 *  * `generation`, `user_agent`, `identity` — optional diagnostics / alternative naming.
 *  * `fee_path`      — the fee path the client reports; `"stratum"` marks the house path.
 *
 * Every field is optional and defaults to null when the API omits it.
 */
@Serializable
data class WvClient(
    val gateway: String? = null,
    val name: String? = null,
    val identity: String? = null,
    val generation: String? = null,
    @SerialName("user_agent") val userAgent: String? = null,
    val accepted: Long? = null,
    @SerialName("connected_s") val connectedS: Long? = null,
    @SerialName("last_share_s") val lastShareS: Long? = null,
    @SerialName("last_share_ts") val lastShareTs: Long? = null,
    @SerialName("fee_path") val feePath: String? = null,
) {
    /** True when this client has ever shared: it has a positive last-share timestamp or a
     *  positive accepted count (missing values count as 0). */
    val everShared: Boolean
        get() = (lastShareTs ?: 0L) > 0 || (accepted ?: 0L) > 0

    /** Whether this client reports the `"stratum"` fee path, i.e. the house path. */
    val house: Boolean get() = feePath == "stratum"
}
