/*
 * Asks the vault for confirmation and, only when it is granted, loads the key that WalletStore.wif
 * returns for this wallet's id into revealed; a non-null key also marks that wallet as backed up.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BackupStatus
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

internal suspend fun confirmAndReveal(ctx: Context, w: VanityWallet, revealed: MutableState<String?>) {
    if (VaultConfirm.confirm(ctx.getString(R.string.vault_reason_reveal_key))) {
        revealed.value = WalletStore.wif(ctx, w.id)
        if (revealed.value != null) BackupStatus.markBackedUp(ctx, listOf(w.id))
    }
}
