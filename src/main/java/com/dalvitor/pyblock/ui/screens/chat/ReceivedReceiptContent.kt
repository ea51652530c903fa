/*
 * A (Composer, Int) -> Unit content value for a received payment receipt card. Each invoke calls
 * ReceiptCheck.Card.Received with the sats amount, the unit flag and the fiat rate, and the rate
 * may be null.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.Composer
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.chat.ReceiptCheck
import com.dalvitor.pyblock.data.util.PaymentReceipt
import com.dalvitor.pyblock.data.wallet.BdkNode

class ReceivedReceiptContent(
    val fmtSats: Long,
    val unit: Boolean,
    val rate: Long?,
    val d: ReceiptCheck.Card.Received,
    val state: BdkNode.TxConf,
    val inFlight: Boolean,
    val receipt: PaymentReceipt,
    val clipboard: ClipboardManager,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        ReceiptCheck.Card.Received(sats = fmtSats, unit = unit, fiatRate = rate)
    }
}
