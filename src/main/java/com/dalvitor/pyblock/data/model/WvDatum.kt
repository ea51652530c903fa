/*
 * Serializable host, port and pubkey; any field absent from decoded input stays null.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WvDatum(
    val host: String? = null,
    val port: Int? = null,
    val pubkey: String? = null
)
