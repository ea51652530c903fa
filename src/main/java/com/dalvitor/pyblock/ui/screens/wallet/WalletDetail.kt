/*
 * Shows a single wallet's screen. On entry it asks the model to focus this wallet, and a
 * disposable effect keyed on the same id runs WalletDetailOnDispose when the screen leaves or the
 * wallet changes. Balance and sync status are read from model.node(wallet) on each composition.
 * Local flags keyed on wallet.id are passed to WalletDetailBody. The export button first asks
 * VaultConfirm, then runs the backup export in a coroutine and shows an error line only when the
 * export fails.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import kotlinx.coroutines.launch

/**
 * One wallet full-screen: its balance and sync state, "send from here", the address and the key
 * ([WalletDetailBody]) and a paper backup of this wallet alone. The wallet is focused while the
 * screen is up, so its node syncs first; leaving unfocuses it.
 */
@Composable
fun WalletDetail(model: WalletViewModel, wallet: VanityWallet, onSend: () -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Keyed on wallet.id, so focus runs again only when a different wallet is shown, not on every
    // recomposition.
    LaunchedEffect(wallet.id) { model.focus(wallet) }
    // The returned result is disposed when wallet.id changes or the screen leaves composition; for
    // a new id, the effect is then set up again.
    DisposableEffect(wallet.id) { WalletDetailOnDispose(model) }
    val node = model.node(wallet)
    // These holders are remembered per wallet.id, so switching wallets resets busy, verification,
    // revealed text and the copied flag instead of carrying them over.
    val busy = remember(wallet.id) { mutableStateOf(false) }
    val verified = remember(wallet.id) { mutableStateOf<Boolean?>(null) }
    val revealed = remember(wallet.id) { mutableStateOf<String?>(null) }
    val copiedAddr = remember(wallet.id) { mutableStateOf(false) }
    // Null means no error line is shown; only the export action sets it.
    var exportError by remember(wallet.id) { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(Sha.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Identicon(wallet.address, 26)
            Spacer(Modifier.width(10.dp))
            // An empty label falls back to the default wallet label string.
            ShaScreenTitle(wallet.label.ifEmpty { stringResource(R.string.wallet_default_label) }, Modifier.weight(1f))
            Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onBack() })
        }
        // "%,d" groups digits by the default locale, e.g. 1234567 becomes "1,234,567" in an
        // English locale.
        kv(stringResource(R.string.wallet_detail_balance),
            stringResource(R.string.wallets_sats_amount, "%,d".format(node.balanceSats)), Sha.pp)
        // The same synced flag picks both the text (tip height or syncing) and the colour (ok or
        // warn).
        kv(stringResource(R.string.wallet_detail_status),
            if (node.synced) stringResource(R.string.wallet_detail_synced, "${node.tipHeight}")
            else stringResource(R.string.wallets_syncing), if (node.synced) Sha.ok else Sha.warn)
        sheetBtn(stringResource(R.string.wallets_send_from_here), Sha.pp, filled = true) { Haptics.tap(); onSend() }
        Spacer(Modifier.height(6.dp))
        WalletDetailBody(wallet, busy, verified, revealed, copiedAddr)
        Spacer(Modifier.height(6.dp))
        sheetBtn(stringResource(R.string.wallet_detail_export_pdf), Sha.pp) {
            Haptics.tap()
            scope.launch {
                // A declined confirmation returns before any export and leaves exportError as it
                // was.
                if (!VaultConfirm.confirm(ctx.getString(R.string.vault_reason_export))) return@launch
                // Only this wallet is exported, without the paynym. Success clears any earlier
                // error, and a false result shows the unreadable-keys message.
                exportError = if (startBackupExport(ctx, listOf(wallet), includePaynym = false) { node.balanceSats }) null
                    else ctx.getString(R.string.backup_keys_unreadable)
            }
        }
        exportError?.let { Text(it, color = Sha.danger, style = Sha.mono(10f)) }
    }
}
