package com.dalvitor.pyblock.ui.screens.wallet

import com.dalvitor.pyblock.data.wallet.PendingPayment

/** A send-wizard request: the source wallet id (null if none), the coin keys to spend and an optional
 * prefilled payment request. */
data class WizardRequest(val fromWalletId: String? = null, val coinKeys: List<String> = emptyList(), val prefill: PendingPayment.Request? = null)
