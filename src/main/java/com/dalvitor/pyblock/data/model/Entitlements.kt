package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's answer about this device's membership: its tier ("free", "pro", "whale"), when a
 * paid tier ends, the skins it owns, its lives balance and the server's clock (epoch seconds).
 * Missing keys decode as the unpaid free tier.
 */
@Serializable
data class Entitlements(
    val ok: Boolean = false,
    val tier: String = "free",
    @SerialName("tier_expires_at") val tierExpiresAt: Long? = null,
    val skins: List<String> = emptyList(),
    @SerialName("lives_balance") val livesBalance: Int? = null,
    @SerialName("server_time") val serverTime: Long = 0,
)
