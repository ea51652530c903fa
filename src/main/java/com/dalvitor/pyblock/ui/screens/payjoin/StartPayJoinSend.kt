package com.dalvitor.pyblock.ui.screens.payjoin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.PayJoinCoordinator
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/**
 * Vault-gated: asks the vault to authorize a PayJoin spend, then starts the send; stores the new
 * session id, or an error message if the send could not be started.
 */
internal suspend fun startPayJoinSend(
    ctx: Context,
    peer: String,
    amt: ULong,
    feeRate: Long,
    selected: List<UtxoInfo>,
    wid: String?,
    sessionIdState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // A null token means no authorization, so no send starts and neither state changes.
    val tok = VaultConfirm.authorize(ctx.getString(R.string.vault_reason_send), SpendAuthorization.Purpose.PAYJOIN)
        ?: return
    val sid = PayJoinCoordinator.startSend(tok, peer, amt, feeRate, selected, wid)
    // A null id means the send did not start. errorState then gets the pj_err_start text and
    // sessionIdState keeps its value.
    if (sid != null) {
        sessionIdState.value = sid
    } else {
        errorState.value = ctx.getString(R.string.pj_err_start)
    }
}
