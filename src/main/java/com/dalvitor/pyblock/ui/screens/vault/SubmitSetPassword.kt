/*
 * Checks a new vault password and enables the vault with it, reporting through the passed Compose
 * states. A password shorter than 8 characters or a mismatched confirm sets a localized error and
 * returns early; otherwise busy stays true during WalletVault.enable, and onClose runs only on
 * success.
 */
package com.dalvitor.pyblock.ui.screens.vault

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.WalletVault

internal suspend fun submitSetPassword(
    ctx: Context,
    onClose: () -> Unit,
    pw: MutableState<String>,
    error: MutableState<String?>,
    confirm: MutableState<String>,
    busy: MutableState<Boolean>
) {
    if (pw.value.length < 8) { error.value = ctx.getString(R.string.vault_err_min_length); return }
    if (pw.value != confirm.value) { error.value = ctx.getString(R.string.vault_err_mismatch); return }
    error.value = null; busy.value = true
    val ok = WalletVault.enable(ctx, pw.value)
    busy.value = false
    if (ok) onClose() else error.value = ctx.getString(R.string.vault_err_enable_failed)
}
