package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.data.wallet.PendingPayment
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.ui.theme.LocalSober

@Composable
fun WalletScreen(
    onLaunchVanity: () -> Unit,
    onSecondary: () -> Unit = {},
    onTertiary: () -> Unit = {},
) {
    val vm: WalletViewModel = viewModel()
    val walletsState = vm.wallets.collectAsState()

    // These flags use plain remember, so they reset if the activity is recreated, e.g. on a
    // configuration change.
    var openWalletId by remember { mutableStateOf<String?>(null) }
    var receivePanelId by remember { mutableStateOf<String?>(null) }
    var showQr by remember { mutableStateOf(false) }
    var showColorize by remember { mutableStateOf(false) }
    var showSynthesis by remember { mutableStateOf(false) }
    var showSplit by remember { mutableStateOf(false) }
    var showLab by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var ricochetRecord by remember { mutableStateOf<RicochetRecord?>(null) }
    var pendingPayment by remember { mutableStateOf<WizardRequest?>(null) }

    // Refresh all wallets while no single wallet is open.
    LaunchedEffect(walletsState.value.size) {
        // Keyed on the wallet count only, so opening or closing a wallet does not rerun this.
        // openWalletId is read as it stands when the count changes.
        if (openWalletId == null) vm.rotateAll()
    }

    // Once wallets exist and no wizard is shown, open the wizard for a pending payment request.
    LaunchedEffect(walletsState.value.size) {
        // With no wallets, consume() is not called, so the request waits; the effect reruns when
        // the count changes. A wizard already shown is never replaced.
        if (pendingPayment == null && walletsState.value.isNotEmpty()) {
            PendingPayment.consume()?.let { pendingPayment = WizardRequest(fromContact = it) }
        }
    }

    // Null when nothing is open or the open id is no longer in the list.
    val openWallet = walletsState.value.firstOrNull { it.id == openWalletId }

    CompositionLocalProvider(LocalSober provides true) {
        WalletScreenContent(openWallet, vm, onLaunchVanity, walletsState, onSecondary, onTertiary, openWalletId, pendingPayment, ricochetRecord, showSynthesis, showSplit, showDetails, showLab, showColorize, showQr, showMenu)
    }
}
