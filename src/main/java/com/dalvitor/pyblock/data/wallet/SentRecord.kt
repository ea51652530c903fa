package com.dalvitor.pyblock.data.wallet

/** What was sent in a transaction. */
data class SentRecord(
    val txid: String,
    val walletId: String,
    val recipient: String,
    val amountSats: Long,
    val sentMax: Boolean,
    val contactValue: String,
    val contactName: String?,
    val atSec: Long,
)
