/*
 * Serializable holder for ok, k1 and lnurl; any field missing from the input decodes as false or
 * empty.
 */
package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LnurlAuth(
    val ok: Boolean = false,
    val k1: String = "",
    val lnurl: String = ""
)
