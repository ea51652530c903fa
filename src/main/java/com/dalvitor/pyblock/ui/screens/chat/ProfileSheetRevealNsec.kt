/*
 * Sets the caller's revealNsec state to true only after a VaultConfirm prompt returns true.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/** Confirm via [VaultConfirm], then reveal nsec. */
private suspend fun profileSheetRevealNsec(
    ctx: Context,
    revealNsec: MutableState<Boolean>,
) {
    val reason = ctx.getString(R.string.vault_reason_nsec)
    // A declined confirm leaves revealNsec as it was, since it is never set to false here.
    if (VaultConfirm.confirm(reason)) revealNsec.value = true
}
