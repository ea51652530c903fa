/*
 * Serializable holder for txid, hex and seen; any field missing from the input decodes as an empty
 * string or 0.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MempoolTx(
    val txid: String = "",
    val hex: String = "",
    val seen: Long = 0
)
