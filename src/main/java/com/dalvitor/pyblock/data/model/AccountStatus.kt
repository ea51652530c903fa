package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * Link status of an account.
 *
 * `account` has the form `"device:<anchor_id>"`.
 */
@Serializable
data class AccountStatus(
    val ok: Boolean = false,
    val account: String = "",
    val linked: Boolean = false,
    val devices: List<LinkedDevice> = emptyList(),
) {
    /** Parse `anchor_id` out of `account` (format: `"device:<anchor_id>"`). */
    val anchorId: Int? get() = account.removePrefix("device:").toIntOrNull()
}
