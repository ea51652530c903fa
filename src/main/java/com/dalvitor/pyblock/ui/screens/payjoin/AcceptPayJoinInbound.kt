package com.dalvitor.pyblock.ui.screens.payjoin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.PayJoinCoordinator
import com.dalvitor.pyblock.data.wallet.PayJoinTx
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/**
 * Vault-gated: asks the vault to authorize a PayJoin spend, then accepts the inbound session
 * with the given coin and marks it accepted on success.
 */
internal suspend fun acceptPayJoinInbound(
    ctx: Context,
    sessionId: String,
    c: UtxoInfo,
    acceptedState: MutableState<Boolean>,
) {
    // A null token means no authorization, so nothing is accepted and acceptedState is left
    // unchanged.
    val tok = VaultConfirm.authorize(ctx.getString(R.string.vault_reason_send), SpendAuthorization.Purpose.PAYJOIN)
        ?: return
    // Only a true result sets acceptedState, and a false one sets no error.
    if (PayJoinCoordinator.acceptInbound(tok, sessionId, c.walletId, PayJoinTx.ReceiverCoin(c.key), c.address)) {
        acceptedState.value = true
    }
}
