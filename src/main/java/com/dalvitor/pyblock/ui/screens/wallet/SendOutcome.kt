package com.dalvitor.pyblock.ui.screens.wallet

/**
 * The outcome of a completed send.
 *
 * - [txid]:     the transaction id, or null when there is none
 * - [contactValue]: the chosen contact's value
 * - [uncertain]: the send may not have fully succeeded
 * - [mesh]:     the send went out over the mesh
 * - [watch]:    txids to keep watching; empty by default
 */
data class SendOutcome(
    val txid: String?,
    val sats: Long,
    val recipient: String,
    val contactValue: String,
    val name: String?,
    val uncertain: Boolean = false,
    val mesh: Boolean = false,
    val watch: List<String> = emptyList(),
)
