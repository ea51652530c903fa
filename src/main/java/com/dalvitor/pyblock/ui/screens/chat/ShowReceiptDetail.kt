/*
 * Shows a payment receipt's detail by storing the receipt in detail and storing in detailMine
 * whether the message carrying it is the user's own.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.data.nostr.DMMessage
import com.dalvitor.pyblock.data.util.PaymentReceipt

internal class ShowReceiptDetail(
    private val message: DMMessage,
    private val receipt: PaymentReceipt,
    private val detailMine: MutableState<Boolean>,
    private val detail: MutableState<PaymentReceipt?>,
) : () -> Unit {
    override fun invoke() {
        detailMine.value = message.mine
        detail.value = receipt
    }
}
