package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm

/**
 * Exports a backup of all wallets with their keys once the vault confirms the export;
 * sets an error message if the keys could not be read.
 */
internal class AddressControlBackupExport(private val ctx: Context,
    private val wallets: List<VanityWallet>, private val vm: WalletViewModel,
    private val exportError: MutableState<String?>) {
  suspend operator fun invoke() {
     // If the vault confirmation is declined, nothing is exported and no error is set.
     if (!VaultConfirm.confirm(ctx.getString(R.string.vault_reason_export))) return
     // Private keys are included; each wallet's balance is read from its node via the view model.
     val exported = startBackupExport(ctx = ctx, wallets = wallets, includePaynym = true,
        balanceFor = { meta -> vm.node(meta).balanceSats })
     // Only a failed export writes the error.
     if (!exported) exportError.value = ctx.getString(R.string.backup_keys_unreadable)
  }
}
