package com.dalvitor.pyblock.ui.screens.payjoin

import android.content.Context
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.PayJoinCoordinator
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/**
 * FALLBACK ONLY: asks for a fresh on-chain spend authorization and, if it is
 * granted, hands the token to [PayJoinCoordinator.broadcastFallback] for this
 * session. Returns without broadcasting when authorization is refused.
 */
internal suspend fun broadcastAfterAuthorization(context: Context, sessionId: String?) {
    // A fresh authorization is asked for on every call; null means refused, so nothing is
    // broadcast.
    val token = VaultConfirm.authorize(
        context.getString(R.string.vault_reason_send),
        SpendAuthorization.Purpose.ONCHAIN,
    ) ?: return
    // sessionId may be null and is passed on as is.
    PayJoinCoordinator.broadcastFallback(token, sessionId)
}
