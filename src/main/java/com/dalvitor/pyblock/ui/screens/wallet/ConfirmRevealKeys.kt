/*
 * Shows a vault prompt with the hop-keys reason and stores whether it was granted as the reveal
 * flag.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/**
 * Reveals each hop's keys only behind a vault confirm.
 */
internal suspend fun confirmRevealKeys(
    context: Context,
    revealKeysState: MutableState<Boolean>,
) {
    val reason = context.getString(R.string.vault_reason_hop_keys)
    val granted = VaultConfirm.confirm(reason)
    // A refused prompt writes false, which also hides keys already shown.
    revealKeysState.value = granted
}
