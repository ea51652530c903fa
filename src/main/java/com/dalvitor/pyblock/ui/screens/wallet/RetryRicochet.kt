/*
 * Runs a ricochet retry: vault prompt, then rebroadcast, then error text. retryingState is cleared
 * on both the cancelled and the completed path. Success leaves no error text, and a failure yields
 * a one-line or two-line message.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.RicochetRecovery
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/**
 * Rebroadcasts the record's transactions after a vault authorization
 * and reports a rejection or an unreachable relay.
 */
internal suspend fun retryRicochet(
    context: Context,
    live: RicochetRecord,
    retryingState: MutableState<Boolean>,
    retryErrState: MutableState<String?>,
) {
    val reason = context.getString(R.string.spend_reason_ric_retry)
    val token = VaultConfirm.authorize(reason, SpendAuthorization.Purpose.ONCHAIN)
    // Without a token nothing is rebroadcast, and the previous error text stays unchanged.
    if (token == null) {
        retryingState.value = false
        return
    }

    val failure = RicochetRecovery.rebroadcast(context, token, live)
    // A null failure means success, and it clears retryErrState to null.
    val msg = failure?.let {
        if (it.rejection != null) {
            // atTx fills the format string, and the rejection text follows on its own line.
            context.getString(R.string.ric_retry_rejected, it.atTx) +
                "\n" + it.rejection
        } else {
            context.getString(R.string.ric_retry_unreachable)
        }
    }
    retryErrState.value = msg
    retryingState.value = false
}
