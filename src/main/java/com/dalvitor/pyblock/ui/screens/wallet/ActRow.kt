/*
 * Value record of transaction fields for one row; notSent and confirmed default to false, and
 * sortHeight defaults to null.
 */
package com.dalvitor.pyblock.ui.screens.wallet

internal data class ActRow(
    val id: String,
    val txid: String,
    val net: Long,
    val address: String,
    val label: String,
    val confirmations: Int?,
    val timestamp: Long?,
    val height: Int?,
    val notSent: Boolean = false,
    val confirmed: Boolean = false,
    val sortHeight: Int? = null,
)
