package com.dalvitor.pyblock.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A membership plan on sale: its id, the tier it grants, its period and its price in sats. */
@Serializable
data class Product(
    val id: String = "",
    val tier: String = "",
    /** "month" or "year". */
    val period: String = "",
    @SerialName("amount_sats") val amountSats: Long = 0,
    val title: String = "",
)
