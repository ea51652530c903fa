package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/**
 * Report de l'état de paiement.
 */
@Serializable
data class PurchaseStatusResp(
    val ok: Boolean = false,
    val status: String = "",
)
