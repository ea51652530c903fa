/*
 * Builds a sheet that shows one wallet's identicon, label and short address, and offers a
 * paper-backup button for that wallet alone. The wallet comes from WalletStore: a lookup by the
 * given key, or otherwise the last entry of the collected wallet list. The button runs
 * VaultConfirm before it hands the wallet to startBackupExport. A failed export keeps the sheet
 * open with an error line, while a successful export or the cancel button calls onDismiss.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.launch

/**
 * Shown after a key was added: the new wallet (the one holding [key], or the newest when no key
 * is given) with a nudge to back it up on paper right away. [unlockFingerprint] names the key that
 * unlocked the import, when there is one.
 */
@Composable
fun AddWalletBlockSheet(key: String?, unlockFingerprint: String?, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val wallets by WalletStore.wallets.collectAsState()
    // This is recomputed when key or the collected list changes, so a wallet that reaches the
    // store after the first frame still appears. If key is non-null but findByWif finds nothing,
    // the last wallet is shown instead. An empty list gives null, which hides both the wallet row
    // and the backup button.
    val wallet = remember(key, wallets) {
        key?.let { WalletStore.findByWif(ctx, it) } ?: wallets.lastOrNull()
    }
    // This holds the export failure message. Nothing in this function resets it to null, so it
    // stays until the sheet leaves composition.
    var error by remember { mutableStateOf<String?>(null) }
    sheetBox(stringResource(R.string.backup_nudge_title), Sha.pp, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            wallet?.let { w ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Identicon(w.address, 26)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // An empty label falls back to the default label string, and the result is
                        // uppercased.
                        Text(w.label.ifEmpty { stringResource(R.string.wallet_default_label) }.uppercase(),
                            color = Sha.pp, style = Sha.mono(12f))
                        Text(shortAddr(w.address), color = Sha.ppDim, style = Sha.mono(10f))
                    }
                }
            }
            unlockFingerprint?.let { Text(it, color = Sha.ppDim, style = Sha.mono(9f)) }
            Text(stringResource(R.string.backup_nudge_body), color = Sha.ppDim, style = Sha.mono(10f))
            Spacer(Modifier.height(4.dp))
            // The button is composed only when a wallet was resolved, so the click lambda can use
            // wallet as non-null.
            if (wallet != null) {
                sheetBtn(stringResource(R.string.addr_backup_nudge_cta), Sha.pp, filled = true) {
                    Haptics.tap()
                    scope.launch {
                        // If the confirmation is declined, the coroutine ends without dismissing
                        // the sheet and without setting an error.
                        if (!VaultConfirm.confirm(ctx.getString(R.string.vault_reason_export))) return@launch
                        // The balance of a wallet just added is not known yet.
                        if (startBackupExport(ctx, listOf(wallet), includePaynym = false) { 0L }) onDismiss()
                        else error = ctx.getString(R.string.backup_keys_unreadable)
                    }
                }
            }
            error?.let { Text(it, color = Sha.danger, style = Sha.mono(10f)) }
            sheetBtn(stringResource(R.string.wallets_cancel), Sha.ppDim) { onDismiss() }
        }
    }
}
