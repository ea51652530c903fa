package com.dalvitor.pyblock.ui.screens.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvitor.pyblock.data.wallet.PendingPayment
import com.dalvitor.pyblock.data.wallet.PendingReceipt
import com.dalvitor.pyblock.data.wallet.RicochetRecord

@Composable
fun WalletScreen(
    model: WalletViewModel,
    onSend: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val wallets by model.wallets.collectAsStateWithLifecycle()
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    /** When non-null the send sheet is open, prefilled from it. */
    var wizardRequest by remember { mutableStateOf<WizardRequest?>(null) }
    // Kept with remember, not rememberSaveable, so the open chain detail is lost when the activity
    // is recreated.
    var ricochetRecord by remember { mutableStateOf<RicochetRecord?>(null) }
    var receiveShown by rememberSaveable { mutableStateOf(false) }
    var nodeDashboardShown by rememberSaveable { mutableStateOf(false) }
    var paynymIdentityShown by rememberSaveable { mutableStateOf(false) }
    var yourPaynymShown by rememberSaveable { mutableStateOf(false) }
    var coinsShown by rememberSaveable { mutableStateOf(false) }
    var addressControl by rememberSaveable { mutableStateOf(false) }
    // A local copy, because a delegated var cannot be smart-cast inside the lambda.
    val selectedId = detailId
    // If the selected wallet leaves the list, detail closes while detailId stays set, and it
    // reopens if that id comes back.
    val detailWallet = selectedId?.let { id -> wallets.firstOrNull { it.id == id } }
    // The contact-only send entry. Opens the contacts picker; the picker is drawn
    // last in this composable so it stacks over whatever screen is up.
    var contactsShown by rememberSaveable { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize()) {
        // Branch order sets priority, so when several flags are set only the earliest is drawn and
        // clearing it falls back to the next one.
        if (detailWallet != null) {
            // Wallet detail full-screen — back returns to the wallet home.
            BackHandler { model.unfocus(); detailId = null }
            WalletDetail(
                model, detailWallet,
                onSend = { wizardRequest = WizardRequest(fromWalletId = detailWallet.id) },
                onBack = { model.unfocus(); detailId = null },
            )
        } else if (ricochetRecord != null) {
            // Ricochet chain detail. Back returns to the wallet home.
            BackHandler { ricochetRecord = null }
            // The !! is needed because the delegated ricochetRecord cannot be smart-cast after the
            // null check.
            RicochetChainScreen(record = ricochetRecord!!, onBack = { ricochetRecord = null })
        } else if (receiveShown) {
            BackHandler { receiveShown = false }
            ReceiveScreen(model, wallets) { receiveShown = false }
        } else if (nodeDashboardShown) {
            // Box-network dashboard. Back-pops to wallet home.
            BackHandler { nodeDashboardShown = false }
            NodeDashboardScreen(model, wallets) { nodeDashboardShown = false }
        } else if (paynymIdentityShown) {
            BackHandler { paynymIdentityShown = false }
            PaynymIdentityScreen { paynymIdentityShown = false }
        } else if (yourPaynymShown) {
            BackHandler { yourPaynymShown = false }
            // Identity card, with a drill-down into the hosted-node identity screen.
            YourPaynymScreen(
                onBack = { yourPaynymShown = false },
                onOpenHostedNode = { paynymIdentityShown = true },
            )
        } else if (coinsShown) {
            BackHandler { coinsShown = false }
            // Spending selected coins opens the send sheet for that wallet.
            CoinsScreen(model, wallets, { coinsShown = false }) { wid, keys ->
                wizardRequest = WizardRequest(fromWalletId = wid, coinKeys = keys)
            }
        } else if (addressControl) {
            BackHandler { addressControl = false }
            AddressControl(model, wallets, { detailId = it }, onSend,
                onCoins = { coinsShown = true },
                onBack = { addressControl = false })
        } else {
            WalletHome(
                model, wallets,
                onReceive = { receiveShown = true },
                // Open the send sheet, or onSend when there is no wallet yet.
                onSend = {
                    if (wallets.isEmpty()) onSend()
                    else wizardRequest = WizardRequest()
                },
                onAdminSend = onSend,
                onAddressControl = { addressControl = true },
                onCoins = { coinsShown = true },
                onYourPaynym = { yourPaynymShown = true },
                onContacts = { contactsShown = true },
                onCancel = onCancel,
                onInstall = onSend,
                onTunnelChain = { nodeDashboardShown = true },
                onOpenRicochet = { ricochetRecord = it },
                onDone = onDone,
            )
        }
        // Recipient picker. Drawn last so it overlays any screen; the chosen
        // contact's address prefills the send wizard.
        if (contactsShown) {
            ContactsSheet(
                onUse = { contact ->
                    contactsShown = false
                    // Stage a send to this contact only if a wallet exists.
                    if (wallets.isNotEmpty()) wizardRequest = WizardRequest(
                        prefill = PendingPayment.Request(contact.value, null)
                    )
                },
                onDismiss = { contactsShown = false },
            )
        }
        // Drawn after the contacts sheet so it stacks over every screen, including that sheet,
        // which is cleared before this is set.
        wizardRequest?.let { req ->
            SendWizard(
                model = model,
                initialFromWalletId = req.fromWalletId,
                initialCoinKeys = req.coinKeys,
                prefillAddress = req.prefill?.address ?: "",
                prefillAmountSats = req.prefill?.amountSats,
                prefillAmountText = req.prefill?.amountText,
                skipToReview = req.prefill?.startAtReview == true,
                onBroadcasted = req.prefill?.peer?.let { peer ->
                    // Record the receipt for the peer once the tx is broadcast.
                    { txid: String, idx: Long ->
                        PendingReceipt.set(peer, txid, idx)
                    }
                },
                prefillPeer = req.prefill?.peer,
                onClose = { wizardRequest = null },
            )
        }
    }
}
