package com.dalvitor.pyblock.data.model

import kotlinx.serialization.Serializable

/** A list of orders and its length. */
@Serializable
data class OrdersListResponse(
    val ok: Boolean = false,
    val orders: List<AddressOrder> = emptyList(),
    val count: Int = 0,
)
