package com.dalvitor.pyblock.ui.screens.pro

import com.dalvitor.pyblock.data.model.Product

/** An active in-app checkout: the product, its invoice, and payment status. */
data class PurchaseFlow(
    val product: Product,
    val invoice: String? = null,
    val amount: Int? = null,
    val status: String? = null,
    val error: String? = null,
)
