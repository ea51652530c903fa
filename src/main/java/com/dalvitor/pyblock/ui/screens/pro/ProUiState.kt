package com.dalvitor.pyblock.ui.screens.pro

import com.dalvitor.pyblock.data.model.Entitlements
import com.dalvitor.pyblock.data.model.Product

/**
 * ent being null doesn't show whether a fetch ran; entLoaded and productsFailed tell loading,
 * failure and empty apart.
 */
data class ProUiState(
    val loggedIn: Boolean = false,
    val ent: Entitlements? = null,
    val products: List<Product> = emptyList(),
    val loginLnurl: String? = null,
    val loginError: String? = null,
    val purchase: PurchaseFlow? = null,
    val backup: String? = null,
    val restoreOpen: Boolean = false,
    val entLoaded: Boolean = false, // entitlements fetched successfully
    val productsFailed: Boolean = false, // product list fetch failed (distinct from just being empty)
)
