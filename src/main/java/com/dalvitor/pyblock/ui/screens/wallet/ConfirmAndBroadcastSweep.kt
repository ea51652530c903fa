/*
 * Gets a one-time on-chain spend token from the vault, then broadcasts a sweep that was already
 * built. Each result is mapped to a haptic and a message pair of text and error flag, and only the
 * sent case carries false. busyState is raised just for the broadcast and lowered once the message
 * is set.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.RicochetSweep
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/**
 * Confirm (one vault prompt) and broadcast an already-built
 * sweep. A rejection clears the built sweep; an unreachable
 * relay keeps it.
 */
internal suspend fun confirmAndBroadcastSweep(
    context: Context,
    sweep: RicochetSweep,
    built: RicochetSweep.Built,
    builtState: MutableState<RicochetSweep.Built?>,
    msgState: MutableState<Pair<String, Boolean>?>,
    busyState: MutableState<Boolean>,
) {
    val reason = context.getString(R.string.vault_reason_sweep)
    val token = VaultConfirm.authorize(reason, SpendAuthorization.Purpose.ONCHAIN)
    // A null token returns before any state changes, leaving busy and the previous message as they
    // were.
    if (token == null) return

    busyState.value = true
    // Clears the old message so it doesn't linger during the broadcast.
    msgState.value = null
    val res = sweep.broadcast(context, token, built)
    val msg = when (res) {
        is RicochetSweep.Result.Sent -> {
            Haptics.success()
            // Only the first 16 characters of the txid appear in the message.
            context.getString(R.string.ric_sweep_sent, res.txid.take(16)) to false
        }
        is RicochetSweep.Result.Rejected -> {
            Haptics.error()
            builtState.value = null
            context.getString(R.string.ric_sweep_rejected, res.reason) to true
        }
        RicochetSweep.Result.Unreachable -> {
            Haptics.error()
            context.getString(R.string.ric_sweep_unreachable) to true
        }
    }
    msgState.value = msg
    busyState.value = false
}
