/*
 * Holds a send preview and plan together with the wallet, destination, rate, amount and flags of
 * that send.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.SendMath

data class Reviewed(
    val preview: BdkNode.SendPreview,
    val plan: SendMath.Plan,
    val walletId: String,
    val payTo: String,
    val paynymIndex: Int?,
    val rate: Long,
    val amount: Long,
    val sendMax: Boolean,
    val key: String,
)
