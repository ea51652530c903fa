/*
 * When invoked, passes the payment request's address and amountSats, together with the peer key,
 * to the onPay callback.
 */
package com.dalvitor.pyblock.ui.screens.chat

import com.dalvitor.pyblock.data.util.PaymentRequest

internal class PayRequestAction(
    private val onPay: (address: String, amountSats: Long, peerKey: String) -> Unit,
    private val request: PaymentRequest,
    private val peerKey: String,
) : () -> Unit {
    override fun invoke() {
        onPay(request.address, request.amountSats, peerKey)
    }
}
