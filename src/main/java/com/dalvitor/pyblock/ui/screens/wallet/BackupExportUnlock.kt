/*
 * Unlocks the wallet vault from the backup dialog. The click handler sets busy and launches a
 * coroutine in the given scope. That coroutine calls WalletVault.unlock with the typed password
 * and clears busy. The password field is blanked whether unlock succeeds or fails.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun backupExportUnlock(app: Context?, vaultPw: MutableState<String>, busy: MutableState<Boolean>, vaultWrong: MutableState<Boolean>): Unit {
    // app must be non-null here, because the !! throws otherwise.
    var ok = WalletVault.unlock(app!!, vaultPw.value)
    busy.value = false

    when {
        ok -> {
            vaultPw.value = ""
            Haptics.tap()
        }
        else -> {
            // vaultWrong is only ever set to true in this code; nothing here resets it.
            vaultWrong.value = true
            vaultPw.value = ""
            Haptics.error()
        }
    }
}

/**
 * The backup dialog's unlock button, for [BackupExportUnlockClick]: marks the dialog busy and unlocks
 * the vault with the typed password ([backupExportUnlock]).
 */
internal fun backupExportUnlockClick(
    scope: CoroutineScope, busy: MutableState<Boolean>, app: Context, vaultPw: MutableState<String>,
    vaultWrong: MutableState<Boolean>,
) {
    // Busy is set before the launch, so it is already true while the unlock runs.
    busy.value = true
    scope.launch { backupExportUnlock(app, vaultPw, busy, vaultWrong) }
}
