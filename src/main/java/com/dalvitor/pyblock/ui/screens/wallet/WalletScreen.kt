/*
 * Builds the wallet tab. A top-level composable gets a WalletViewModel and hands it to a second
 * WalletScreen overload. That overload acts as a router: an if/else chain over local flags shows
 * one full-screen panel (detail, ricochet chain, receive, node dashboard, PayNym screens, coins,
 * address control), or else the wallet home. The contacts sheet and the send wizard are drawn
 * after that chain in the same Box, so they stack over whatever panel is up. Every route into the
 * wizard writes a single WizardRequest state. Address control adds wallet tools: random wallet
 * creation and WIF import both derive an address through VanityCrypto and persist it through
 * WalletStore, and paper backup runs through startBackupExport; the rest of the file is row
 * rendering, sats and USD formatting, and small state setters.
 */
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
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalvitor.pyblock.data.wallet.PendingReceipt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BackupStatus
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.RicochetHistory
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.screens.airgap.AirGapHubScreen
import com.dalvitor.pyblock.ui.screens.vault.SetPasswordScreen
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.wallet.BackupPdf
import androidx.compose.foundation.border
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.dalvitor.pyblock.data.wallet.CbfCheckpoints
import com.dalvitor.pyblock.ui.components.GuardWindowTouches
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.components.clearClipboardAfterSecretPaste
import java.util.UUID
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.text.style.TextOverflow
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.theme.moduleFrame
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dalvitor.pyblock.data.wallet.BtcPrice
import java.util.Locale
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.Composer

/**
 * Entry overload: it keeps a set of local flags and renders WalletScreenContent with LocalSober
 * provided, passing the view model and callbacks down to the routing overload.
 */
@Composable
fun WalletScreen(
    onLaunchVanity: () -> Unit,
    onSecondary: () -> Unit = {},
    onTertiary: () -> Unit = {},
) {
    // viewModel() hands back the same instance across recompositions for the current
    // ViewModelStoreOwner, so both effects below and the routing overload work on one wallets
    // flow.
    val vm: WalletViewModel = viewModel()
    // Plain collectAsState keeps collecting regardless of lifecycle; the list size read from it is
    // the key for the two effects below.
    val walletsState = vm.wallets.collectAsState()

    // openWalletId only gates the refresh effect and the openWallet lookup below; the routing
    // overload keeps its own separate state for what is shown.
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
        // Keyed on the list size only, so this reruns when a wallet is added or removed, not when
        // a wallet's balance or label changes.
        if (openWalletId == null) vm.rotateAll()
    }

    // Once wallets exist and no wizard is shown, open the wizard for a pending payment request.
    LaunchedEffect(walletsState.value.size) {
        // A pending request is only taken once at least one wallet exists; with an empty list the
        // effect does nothing and runs again when the size changes, e.g. from 0 to 1 after the
        // first wallet is created.
        if (pendingPayment == null && walletsState.value.isNotEmpty()) {
            // The consumed request becomes the prefill of a new WizardRequest with no source
            // wallet or coin keys.
            PendingPayment.consume()?.let { pendingPayment = WizardRequest(prefill = it) }
        }
    }

    // Null both when no id is set and when the id no longer matches any wallet in the current
    // list.
    val openWallet = walletsState.value.firstOrNull { it.id == openWalletId }

    // LocalSober is provided as true for the whole subtree, including every panel the routing
    // overload draws.
    CompositionLocalProvider(LocalSober provides true) {
        WalletScreenContent(openWallet, vm, onLaunchVanity, walletsState, onSecondary, onTertiary, openWalletId, pendingPayment, ricochetRecord, showSynthesis, showSplit, showDetails, showLab, showColorize, showQr, showMenu)
    }
}

/**
 * The wallet tab under the root's state: the wallet screen proper, with the vanity generator as
 * its create action, the address screen as its mining row and the settings sheet as its gear.
 * A pending payment request opens the send wizard once. The remaining flags are the root's
 * panel state and draw nothing of their own.
 */
@Composable
private fun WalletScreenContent(
    openWallet: VanityWallet?, vm: WalletViewModel, onLaunchVanity: () -> Unit,
    walletsState: State<List<VanityWallet>>, onSecondary: () -> Unit, onTertiary: () -> Unit,
    openWalletId: String?, pendingPayment: WizardRequest?, ricochetRecord: RicochetRecord?,
    showSynthesis: Boolean, showSplit: Boolean, showDetails: Boolean, showLab: Boolean,
    showColorize: Boolean, showQr: Boolean, showMenu: Boolean,
) {
    // Of all parameters, only vm, the three callbacks and pendingPayment reach the routing
    // overload: onLaunchVanity becomes onSend, onTertiary becomes onDone and onSecondary becomes
    // onCancel.
    WalletScreen(vm, onSend = onLaunchVanity, onDone = onTertiary, onCancel = onSecondary, pending = pendingPayment)
}

/**
 * [WalletScreenContent] in its compiled form (composer and change flags last), for
 * [WalletScreenContentSlot], which captures the root's state holders.
 */
@Suppress("UNCHECKED_CAST")
internal fun walletScreenBody(
    wallet: VanityWallet, model: WalletViewModel, onOpen: () -> Unit, expanded: State<*>,
    onDismiss: () -> Unit, onConfirm: () -> Unit, addressInput: MutableState<*>,
    amountInput: MutableState<*>, feeInput: MutableState<*>, noteInput: MutableState<*>,
    isBusy: MutableState<*>, isShown: MutableState<*>, selectedKey: MutableState<*>,
    errorMessage: MutableState<*>, pendingPayment: MutableState<*>, wizardRequest: MutableState<*>,
    composer: Composer?, changed: Int,
) {
    // Each holder's value is cast to the type WalletScreenContent expects at that position: first
    // String?, then WizardRequest?, then RicochetRecord?, then seven Booleans. The holders must
    // therefore be passed in this order; a holder of another type fails with a ClassCastException
    // when the lambda runs.
    val body: @Composable () -> Unit = {
        WalletScreenContent(
            wallet, model, onOpen, expanded as State<List<VanityWallet>>, onDismiss, onConfirm,
            addressInput.value as String?, amountInput.value as WizardRequest?,
            feeInput.value as RicochetRecord?, noteInput.value as Boolean, isBusy.value as Boolean,
            isShown.value as Boolean, selectedKey.value as Boolean, errorMessage.value as Boolean,
            pendingPayment.value as Boolean, wizardRequest.value as Boolean,
        )
    }
    (body as (Composer?, Int) -> Unit)(composer, changed)
}

/**
 * Routing overload. Flags kept with rememberSaveable survive configuration changes and process
 * recreation; wizardRequest and ricochetRecord use plain remember, so an open send sheet or chain
 * view is dropped on recreation while the saved panels come back.
 */
@Composable
fun WalletScreen(
    model: WalletViewModel,
    onSend: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    pending: WizardRequest? = null,
) {
    // Lifecycle-aware collection: with the default STARTED minimum, updates pause while the owner
    // is stopped and resume on return.
    val wallets by model.wallets.collectAsStateWithLifecycle()
    // Saved across recreation. If the wallet it names is removed, detailWallet resolves to null
    // and the chain falls through to later branches, while detailId itself keeps its value.
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    /** When non-null the send sheet is open, prefilled from it. */
    var wizardRequest by remember { mutableStateOf<WizardRequest?>(null) }
    var ricochetRecord by remember { mutableStateOf<RicochetRecord?>(null) }
    var receiveShown by rememberSaveable { mutableStateOf(false) }
    var nodeDashboardShown by rememberSaveable { mutableStateOf(false) }
    var paynymIdentityShown by rememberSaveable { mutableStateOf(false) }
    var yourPaynymShown by rememberSaveable { mutableStateOf(false) }
    var coinsShown by rememberSaveable { mutableStateOf(false) }
    var addressControl by rememberSaveable { mutableStateOf(false) }
    val selectedId = detailId
    // Looked up on every recomposition against the current list, so renames or balance changes of
    // the open wallet are picked up without refreshing detailId.
    val detailWallet = selectedId?.let { id -> wallets.firstOrNull { it.id == id } }
    // The contact-only send entry. Opens the contacts picker; the picker is drawn
    // last in this composable so it stacks over whatever screen is up.
    var contactsShown by rememberSaveable { mutableStateOf(false) }
    // A request handed in from outside opens the send sheet once.
    LaunchedEffect(pending) { pending?.let { wizardRequest = it } }
    // The order of the if/else chain sets priority: when several flags are true at once, the
    // earliest branch wins. For example, a set detailId hides an open address control until back
    // clears detailId, which then returns to address control because its flag is still true.
    Box(modifier = Modifier.fillMaxSize()) {
        if (detailWallet != null) {
            // Wallet detail full-screen — back returns to the wallet home.
            BackHandler { model.unfocus(); detailId = null }
            // Both the system back and the on-screen back run the same two steps, model.unfocus()
            // and then clearing detailId, so the model is told either way. Send from the detail
            // preselects this wallet in the wizard.
            WalletDetail(
                model, detailWallet,
                onSend = { wizardRequest = WizardRequest(fromWalletId = detailWallet.id) },
                onBack = { model.unfocus(); detailId = null },
            )
        } else if (ricochetRecord != null) {
            // Ricochet chain detail. Back returns to the wallet home.
            BackHandler { ricochetRecord = null }
            // The !! holds because this branch is only reached after the null check above;
            // ricochetRecord is a delegated var, so Kotlin does not smart-cast it.
            RicochetChainScreen(record = ricochetRecord!!, onBack = { ricochetRecord = null })
        } else if (receiveShown) {
            // Each panel installs its own BackHandler only while its branch is composed, so the
            // system back closes only the panel on screen.
            BackHandler { receiveShown = false }
            ReceiveScreen(model, wallets) { receiveShown = false }
        } else if (nodeDashboardShown) {
            // Box-network dashboard. Back-pops to wallet home.
            BackHandler { nodeDashboardShown = false }
            NodeDashboardScreen(model, wallets) { nodeDashboardShown = false }
        } else if (paynymIdentityShown) {
            // Checked before yourPaynymShown, so the identity screen opened from the card covers
            // the card, and closing it falls back to the card whose flag is still true.
            BackHandler { paynymIdentityShown = false }
            PaynymIdentityScreen { paynymIdentityShown = false }
        } else if (yourPaynymShown) {
            BackHandler { yourPaynymShown = false }
            // Identity card, with a drill-down into the hosted-node identity screen.
            YourPaynymScreen(
                onClose = { yourPaynymShown = false },
                onIdentity = { paynymIdentityShown = true },
            )
        } else if (coinsShown) {
            // The coins flag stays true while the wizard is open over it, so closing the wizard
            // returns to the coins list; the chosen keys become initialChosenKeys of the wizard.
            BackHandler { coinsShown = false }
            // Spending selected coins opens the send sheet for that wallet.
            CoinsScreen(model, wallets, { coinsShown = false }) { wid, keys ->
                wizardRequest = WizardRequest(fromWalletId = wid, coinKeys = keys)
            }
        } else if (addressControl) {
            BackHandler { addressControl = false }
            // Picking a wallet sets detailId, which wins over addressControl in the chain, so the
            // detail shows and back returns here. onContacts opens the coins screen, which also
            // comes earlier in the chain.
            AddressControl(model, wallets, { detailId = it }, onSend,
                onContacts = { coinsShown = true },
                onClose = { addressControl = false })
        } else {
            // Home wiring: onCreate and onGen both call the caller's onSend, onMining calls
            // onCancel and onGear calls onDone; onRicochet stores the record, which opens the
            // chain branch.
            WalletHome(
                model, wallets,
                onReceive = { receiveShown = true },
                // Open the send sheet, or onSend when there is no wallet yet.
                onSend = {
                    if (wallets.isEmpty()) onSend()
                    else wizardRequest = WizardRequest()
                },
                onCreate = onSend,
                onAddressControl = { addressControl = true },
                onCoins = { coinsShown = true },
                onPaynym = { yourPaynymShown = true },
                onContacts = { contactsShown = true },
                onMining = onCancel,
                onGen = onSend,
                onNodeDash = { nodeDashboardShown = true },
                onRicochet = { ricochetRecord = it },
                onGear = onDone,
            )
        }
        // Recipient picker. Drawn last so it overlays any screen; the chosen
        // contact's address prefills the send wizard.
        if (contactsShown) {
            // The sheet closes itself before staging the send; with no wallets the chosen contact
            // is dropped and nothing opens. The contact's value goes in as the prefill address,
            // with null as the other request argument.
            ContactsSheet(
                onSelect = { contact ->
                    contactsShown = false
                    // Stage a send to this contact only if a wallet exists.
                    if (wallets.isNotEmpty()) wizardRequest = WizardRequest(
                        prefill = PendingPayment.Request(contact.value, null)
                    )
                },
                onClose = { contactsShown = false },
            )
        }
        // Drawn after the contacts sheet, so the wizard stacks above it. Without a prefill the
        // input starts empty and both amounts are null. startAtReview true maps to initialSendMax.
        // onSubmit exists only when the prefill names a peer, and that peer is also the initially
        // focused id. Closing clears wizardRequest, which removes the wizard.
        wizardRequest?.let { req ->
            SendWizard(
                vm = model,
                initialWalletId = req.fromWalletId,
                initialChosenKeys = req.coinKeys,
                initialInput = req.prefill?.address ?: "",
                initialAmountSats = req.prefill?.amountSats,
                initialAmountText = req.prefill?.amountText,
                initialSendMax = req.prefill?.startAtReview == true,
                onSubmit = req.prefill?.peer?.let { peer ->
                    // Record the receipt for the peer once the tx is broadcast.
                    { txid: String, idx: Long ->
                        PendingReceipt.set(peer, txid, idx)
                    }
                },
                initialFocusedId = req.prefill?.peer,
                onClose = { wizardRequest = null },
            )
        }
    }
}

/** Address control: a card of wallet tools followed by the wallet list. */
@Composable
private fun AddressControl(
    model: WalletViewModel, wallets: List<VanityWallet>,
    onSelect: (String) -> Unit, onGenerate: () -> Unit,
    onContacts: () -> Unit, onClose: () -> Unit,
) {
    // All panel state uses plain remember, so dialogs, sub-screens and the last creation message
    // reset whenever address control leaves composition and is opened again.
    var showImport by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf(false) }
    var contacts by remember { mutableStateOf(false) }
    var setPw by remember { mutableStateOf(false) }
    var paperError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var createMsg by remember { mutableStateOf<Pair<String, Boolean>?>(null) }   // (text, isError)
    var airGap by remember { mutableStateOf(false) }
    var ricochetChain by remember { mutableStateOf<RicochetRecord?>(null) }
    var ricochetHistory by remember { mutableStateOf(false) }
    val pwEnabled by WalletVault.enabled.collectAsState()
    val ctx = LocalContext.current
    // Sub-screens replace the whole panel through early returns, checked in order: air gap first,
    // then an opened chain, then the history list. The code below only runs when none of them is
    // shown.
    if (airGap) { BackHandler { airGap = false }; AirGapHubScreen { airGap = false }; return }
    // A tracked ricochet chain opened from the history list.
    ricochetChain?.let {
        // Checked before the history flag, so a chain opened from the history list covers it and
        // closing the chain returns to the list.
        BackHandler { ricochetChain = null }
        RicochetChainScreen(it) { ricochetChain = null }
        return
    }
    if (ricochetHistory) {
        BackHandler { ricochetHistory = false }
        RicochetHistoryScreen(network = "mainnet",
            onOpenChain = { ricochetChain = it }, onClose = { ricochetHistory = false })
        return
    }
    // Keep wallet backups and key material out of screen captures.
    SecureFlag()
    val records by RicochetHistory.records.collectAsState()
    val ricUnreadable by RicochetHistory.unreadable.collectAsState()
    // The address book is loaded on the IO dispatcher, off the main thread, once each time the
    // panel enters composition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { com.dalvitor.pyblock.data.crypto.AddressBook.load(ctx) }
    }
    // Each wallet row checks its id against this set to decide whether to show the not-backed-up
    // line.
    val backedUp by BackupStatus.ids.collectAsState()
    // Backed-up ids are an in-memory set; make sure it is loaded.
    LaunchedEffect(Unit) { BackupStatus.ensureLoaded(ctx) }
    Box(Modifier.fillMaxSize().background(Sha.bg)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.addr_address_control), color = Sha.hero,
                    letterSpacing = 2.sp, style = Sha.mono(16f, FontWeight.ExtraBold),
                    modifier = Modifier.weight(1f))
                Text("✕", color = PyTheme.label, style = Sha.mono(16f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() })
            }
            // Generate vanity uses onGenerate, which the router wires to the caller's onSend.
            ToolRow("✚", stringResource(R.string.ac_generate_vanity), onClick = onGenerate)

            ToolRow("+", stringResource(R.string.wallet_ac_new),
                stringResource(R.string.wallet_ac_new_hint)) {
                Haptics.thock()
                // createRandomWallet runs synchronously inside the click handler. A null result
                // maps to the failure text with isError true; an address maps to the done text
                // formatted with that address and isError false.
                createMsg = when (val r = createRandomWallet(ctx, wallets)) {
                    null -> ctx.getString(R.string.wallet_ac_new_failed) to true
                    else -> ctx.getString(R.string.wallet_ac_new_done, r) to false
                }
            }
            // The outcome of the last wallet creation stays on screen.
            createMsg?.let { (text, isError) ->
                Text(text, color = if (isError) Sha.danger else Sha.ok,
                    style = Sha.mono(8f),
                    modifier = Modifier.padding(vertical = 4.dp))
            }

            ToolRow("↧", stringResource(R.string.addr_import_from_key)) { showImport = true }
            ToolRow("▤", stringResource(R.string.addr_export_paper_backup),
                stringResource(R.string.addr_backup_hint)) {
                    // exportBackup launches in the panel's coroutine scope and reports through
                    // paperError, clearing any earlier message first.
                    exportBackup(scope, { paperError = it }, ctx, wallets, model)
            }
            paperError?.let { Text(it, color = Sha.danger, style = Sha.mono(8f),
                modifier = Modifier.padding(vertical = 4.dp)) }
            ToolRow("◈", stringResource(R.string.addr_coins), stringResource(R.string.addr_coins_hint),
                onClick = onContacts)
            ToolRow("⌸", stringResource(R.string.addr_book), stringResource(R.string.addr_book_hint)) {
                contacts = true }
            ToolRow("✎", stringResource(R.string.addr_sign_verify_message),
                stringResource(R.string.addr_sign_verify_hint)) { message = true }
            ToolRow("⊘", stringResource(R.string.addr_airgap), stringResource(R.string.addr_airgap_hint)) {
                airGap = true }
            // The history row shows only when there are records or the history could not be read.
            // An unreadable history with no records still shows, with meta "0" and the danger
            // color.
            if (records.isNotEmpty() || ricUnreadable) {
                // Open chains are those not complete and not swept. For example, one complete, one
                // swept and two other records give open = 2, shown as the incomplete label with 2,
                // and the row turns danger-colored.
                val open = records.count { !it.isComplete && it.status != "swept" }
                ToolRow("⇄", stringResource(R.string.ac_ricochet_history),
                    meta = when {
                        open > 0 -> "${stringResource(R.string.ric_incomplete)} · $open"
                        else -> records.size.toString()
                    },
                    color = if (open > 0 || ricUnreadable) Sha.danger else null) {
                    ricochetHistory = true
                }
            }
            ToolRow("⊡",
                if (pwEnabled == true) stringResource(R.string.wallet_ac_lock_now)
                else stringResource(R.string.wallet_ac_enable_password)) {
                // With a password enabled the row locks the vault at once; otherwise it sets
                // setPw, which opens the password dialog drawn after the Box.
                if (pwEnabled == true) { Haptics.warning(); WalletVault.lock() } else setPw = true
            }
            // Split standard wallets from PayNym ones.
            val paynymWallets = wallets.filter { it.label.startsWith("PayNym ←") }
            // The split uses the exact label prefix, so a label containing that text anywhere but
            // the start stays in the standard list.
            val walletList = wallets.filter { !it.label.startsWith("PayNym ←") }
            if (wallets.isNotEmpty()) {
                Column(Modifier.padding(top = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (walletList.isNotEmpty()) {
                        Text(stringResource(R.string.wallets_my_wallets), color = Sha.pp, letterSpacing = 3.sp, style = Sha.mono(14f))
                        // Both lists pass w.id in backedUp as WalletRow's selected flag; false
                        // adds the not-backed-up line. Each row reads its node from model.node(w).
                        walletList.forEach { w ->
                            WalletRow(model.node(w), w, w.id in backedUp) { regularWalletSelected(onSelect, w) }
                        }
                    }
                    if (paynymWallets.isNotEmpty()) {
                        // The PayNym header drops its top padding when no standard wallets are
                        // listed above it.
                        Text(stringResource(R.string.wallets_via_paynym),
                            modifier = Modifier.padding(top = if (walletList.isEmpty()) 0.dp else 14.dp),
                            color = Sha.pp, letterSpacing = 3.sp, style = Sha.mono(14f))
                        Text(stringResource(R.string.wallets_via_paynym_hint), color = Sha.ppDim, style = Sha.mono(10f))
                        paynymWallets.forEach { w ->
                            WalletRow(model.node(w), w, w.id in backedUp) { paynymWalletSelected(onSelect, w) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // Dialogs are composed after the Box so they sit above the panel. Each has its own flag, so
    // several can be open at once.
    if (showImport) ImportKeyDialog { showImport = false }
    if (message) MessageSignDialog { message = false }
    if (contacts) ContactsSheet(null) { contacts = false }
    // usePlatformDefaultWidth = false lets the password screen take the full window width instead
    // of the platform dialog width.
    if (setPw) Dialog(onDismissRequest = { setPw = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        SetPasswordScreen(onClose = { setPw = false })
    }
}


/**
 * Paper backup from address control: after the vault confirms, starts the backup export of every
 * wallet ([AddressControlBackupExport]); [setError] gets the failure text, or null.
 */
private fun exportBackup(
    scope: CoroutineScope, setError: (String?) -> Unit, ctx: Context,
    wallets: List<VanityWallet>, vm: WalletViewModel,
) {
    // A fresh holder for each export; AddressControlBackupExport may fill it in, and its value is
    // read only after the invoked block has returned.
    val error = mutableStateOf<String?>(null)
    scope.launch {
        // Clears the previous message before the export starts, so an old error is not shown
        // during a new attempt.
        setError(null)
        AddressControlBackupExport(ctx, wallets, vm, error)()
        // Whatever the export left in error, null on success, becomes the panel's message.
        setError(error.value)
    }
}

/** A standard wallet picked in the list: open its detail. */
private fun regularWalletSelected(onSelect: (String) -> Unit, w: VanityWallet) = onSelect(w.id)

/** A wallet received through a PayNym picked in the list: open its detail. */
private fun paynymWalletSelected(onSelect: (String) -> Unit, w: VanityWallet) = onSelect(w.id)

/**
 * Two phases: the key import dialog first, then an AddWalletBlockSheet after any import. Both
 * depend on newBlock, so only one of them is drawn at a time.
 */
@Composable
private fun ImportKeyDialog(onDismiss: () -> Unit) {
    var newBlock by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Closing the block sheet also dismisses the whole flow through onDismiss.
    if (newBlock) AddWalletBlockSheet(key = null, unlockFingerprint = null) { newBlock = false; onDismiss() }
    // A watch-only key cannot sign; warn about it after import.
    val watch = stringResource(R.string.addr_watch_only_warn)
    // Every import moves on to the block sheet; when ok is false the warning is first shown as a
    // long toast. The warning text is resolved during composition because stringResource cannot be
    // called inside the callback.
    if (!newBlock) com.dalvitor.pyblock.ui.components.KeyImportDialog(
        onDismiss = onDismiss,
        onImport = { ok ->
            Haptics.success()
            if (!ok) android.widget.Toast.makeText(ctx, watch,
                android.widget.Toast.LENGTH_LONG).show()
            newBlock = true
        }
    )
}

/** Start the encrypted backup export for the given wallets through [BackupExport]; the
 *  .pdf is built with [BackupPdf] from the password the export hands over. Returns
 *  false without starting anything if any wallet's WIF is missing, true otherwise.
 *
 *  onExported — called after the export has been written and the wallets have been
 *  marked as backed up.
 *  balanceFor — balance recorded per wallet in the backup; a wallet missing from the
 *  map when the PDF is built gets 0. */
fun startBackupExport(
    ctx: Context,
    wallets: List<VanityWallet>,
    includePaynym: Boolean,
    onExported: () -> Unit = {},
    includeRicochetHops: Boolean = includePaynym,
    balanceFor: (VanityWallet) -> Long
): Boolean {
    // Pre-check: each wallet needs a stored, non-empty WIF now, or nothing starts and false is
    // returned. An empty wallet list passes the check.
    wallets.forEach { w ->
        if (com.dalvitor.pyblock.data.wallet.WalletStore.wif(ctx, w.id).isNullOrEmpty()) {
            return false
        }
    }
    // The make and onExported callbacks run after this function returns, and they use the
    // application context rather than the passed ctx.
    val appCtx = ctx.applicationContext
    // Labels are fixed at call time; an empty label is replaced by the default wallet label
    // string.
    val labels = wallets.associate { w ->
        w.id to w.label.ifEmpty { ctx.getString(R.string.wallet_default_label) }
    }
    // balanceFor is called once per wallet here, so the PDF records balances as of this call, not
    // as of the export.
    val balances = wallets.associate { w -> w.id to balanceFor(w) }
    // BackupExport hands make the password, and make returns what BackupPdf.generate builds. A
    // KeysUnreadable thrown inside make comes from the re-checks below.
    BackupExport.start(
        make = { password ->
            // Re-read each WIF; abort if one is gone rather than write a backup without it.
            val entry = wallets.map { w ->
                val wif = com.dalvitor.pyblock.data.wallet.WalletStore.wif(appCtx, w.id)
                if (wif.isNullOrEmpty()) throw BackupExport.KeysUnreadable()
                // labels and balances are built from the same wallet list, so the empty-label and
                // 0-balance fallbacks only apply on a map miss.
                BackupPdf.Entry(labels[w.id] ?: "", w.address, wif, balances[w.id] ?: 0)
            }
            val code = if (includePaynym) com.dalvitor.pyblock.data.crypto.PaymentCode.myCode(appCtx)
                .ifEmpty { null }
                else null
            val identityKey = if (code != null) {
                // Reached only when code is non-null. With PayNym excluded, or when myCode returns
                // an empty string (turned into null above), this lookup is skipped and identityKey
                // stays null.
                com.dalvitor.pyblock.data.crypto.PaymentCode.myIdentityKey(appCtx)
                    // Code present but key unreadable: abort the export.
                    ?: throw BackupExport.KeysUnreadable()
            } else null
            val wallets = java.text.SimpleDateFormat(
                "yyyy-MM-dd", java.util.Locale.US
            ).format(java.util.Date())
            val ricochetHops: List<BackupPdf.HopKey>? = if (!includeRicochetHops) emptyList() else {
                // Unreadable history yields null rather than an empty list, so the
                // missing hops are not silently dropped.
                val incomplete = com.dalvitor.pyblock.data.wallet.RicochetHistory
                    .incomplete(appCtx)
                // With hops excluded the result is an empty list, never null, so BackupPdf
                // receives null only when the history is unreadable.
                if (com.dalvitor.pyblock.data.wallet.RicochetHistory.unreadable.value) {
                    null
                } else incomplete.flatMap { r ->
                    val day = java.text.SimpleDateFormat(
                        "yyyy-MM-dd", java.util.Locale.US
                    ).format(java.util.Date(r.dateMs))
                    // Hop labels are 1-based, so index 0 becomes hop 1. A hop without a WIF at its
                    // index, or with an empty one, is skipped. For example, hopAddresses [A, B, C]
                    // with hopWifs [w1, ""] yield only A as hop 1. The hop at stuckHopIndex is
                    // flagged.
                    r.hopAddresses.mapIndexedNotNull { i, addr ->
                        val wif = r.hopWifs.getOrNull(i)?.ifEmpty { null }
                            ?: return@mapIndexedNotNull null
                        BackupPdf.HopKey(
                            appCtx.getString(
                                com.dalvitor.pyblock.R.string.backup_ric_hop,
                                day, i + 1
                            ),
                            addr, wif, r.stuckHopIndex == i
                        )
                    }
                }
            }
            BackupPdf.generate(
                appCtx, entry, code,
                code?.let { com.dalvitor.pyblock.data.crypto.PaynymName.cosmic(it) },
                wallets, password, identityKey, ricochetHops
            )
        },
        onExported = {
            com.dalvitor.pyblock.data.wallet.BackupStatus
                .markBackedUp(appCtx, wallets.map { it.id })
            onExported()
        }
    )
    // True only means the export was started; the wallets are marked backed up later, through
    // onExported.
    return true
}

/**
 * Body of the import key dialog. Once a key was imported it shows the result and a
 * done button; otherwise it shows the key field with its paste, cancel and confirm
 * controls and the current error, if any.
 */
@Composable
internal fun ImportKeyDialogContent(
    onDismiss: () -> Unit,
    clipboardManager: ClipboardManager,
    context: Context,
    result: MutableState<String?>,
    input: MutableState<String>,
    error: MutableState<String?>,
) {
    // Both guards are applied on every composition of the body, in the input state as well as the
    // result state.
    SecureFlag()
    GuardWindowTouches()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Sha.bg)
            .border(1.dp, Sha.pp, Sha.shape)
            .padding(20.dp)
    ) {
        Text(
            stringResource(R.string.wallet_import_title),
            color = Sha.pp,
            letterSpacing = 2.sp,
            style = Sha.mono(15f),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.wallet_import_hint),
            color = Sha.ppDim,
            style = Sha.mono(9f),
        )
        Spacer(Modifier.height(4.dp))
        // The note shows CbfCheckpoints.EARLIEST with grouping separators; importFromWif gives
        // imported wallets that same value as their birthday.
        Text(
            stringResource(R.string.wallet_import_scan_floor_note, "%,d".format(CbfCheckpoints.EARLIEST)),
            color = Sha.pp,
            style = Sha.mono(9f),
        )
        Spacer(Modifier.height(12.dp))
        // result switches the body: confirmWifImport writes the new address into it, which swaps
        // the input for the done view showing that address.
        if (result.value != null) {
            Text(
                stringResource(R.string.wallet_import_done_ok),
                color = Sha.pp,
                style = Sha.mono(14f),
            )
            Text(
                result.value.toString(),
                color = Sha.pp,
                style = Sha.mono(10f),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.wallet_import_done_button),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Sha.pp, Sha.shape)
                    .clickableNoRipple(onDismiss)
                    .padding(vertical = 10.dp),
                color = Sha.pp,
                textAlign = TextAlign.Center,
                style = Sha.mono(13f),
            )
        } else {
            Field(
                stringResource(R.string.wallet_import_field_placeholder),
                input.value,
                KeyboardType.Ascii,
            ) {
                // Each edit is trimmed, so leading or trailing spaces never stay in the field, and
                // any earlier error is cleared as soon as the text changes.
                input.value = it.trim()
                error.value = null
            }
            // Paste goes through pasteClipboardWif and then clears the error, even when the
            // clipboard held no text.
            Row(
                modifier = Modifier
                    .clickableNoRipple { pasteClipboardWif(clipboardManager, context, input); error.value = null }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CopyGlyph(Sha.pp, 11.dp)
                Spacer(Modifier.width(4.dp))
                Text(
                    stringResource(R.string.wallet_paste),
                    color = Sha.pp,
                    style = Sha.mono(11f),
                )
            }
            error.value?.let {
                Text(
                    it,
                    color = Sha.danger,
                    style = Sha.mono(10f),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    stringResource(R.string.wallet_cancel),
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, Sha.pp, Sha.shape)
                        .clickableNoRipple(onDismiss)
                        .padding(vertical = 10.dp),
                    color = Sha.pp,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(13f),
                )
                // confirmWifImport runs directly in the click handler, so decoding and storing
                // happen on the main thread.
                Text(
                    stringResource(R.string.wallet_import_confirm),
                    modifier = Modifier
                        .weight(1f)
                        .background(Sha.pp)
                        .clickableNoRipple { confirmWifImport(context, input, result, error) }
                        .padding(vertical = 10.dp),
                    color = Sha.bg,
                    textAlign = TextAlign.Center,
                    style = Sha.mono(13f),
                )
            }
        }
    }
}

// Pasting and importing a WIF private key, and creating a new random wallet.
// Members used here but declared elsewhere in the file:
//   private fun readWifInput(state: MutableState<String>): String
//   private fun setWifInput(state: MutableState<String>, s: String)
//   private fun setErrorText(state: MutableState<String>, s: String)
//   private fun setAddressText(state: MutableState<String>, s: String)
private fun readWifInput(state: MutableState<String>): String = state.value

private fun setWifInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setErrorText(state: MutableState<String?>, s: String) {
    state.value = s
}

private fun pasteClipboardWif(
    clipboard: ClipboardManager,
    context: Context,
    wifInput: MutableState<String>,
) {
    // Does nothing when the clipboard is empty or holds no text. Otherwise the trimmed text
    // replaces the field and clearClipboardAfterSecretPaste is called with the context.
    clipboard.getText()?.text?.let {
        setWifInput(wifInput, it.trim())
        clearClipboardAfterSecretPaste(context)
    }
}

/**
 * Gives a thock haptic on every press, then either a success haptic with the address written into
 * the result holder or an error haptic with the invalid-key text; the input stays as typed either
 * way.
 */
private fun confirmWifImport(
    ctx: Context,
    wifInput: MutableState<String>,
    address: MutableState<String?>,
    error: MutableState<String?>,
) {
    Haptics.thock()
    val addr = importFromWif(ctx, readWifInput(wifInput))
    if (addr != null) {
        Haptics.success()
        setAddressText(address, addr)
    } else {
        Haptics.error()
        setErrorText(error, ctx.getString(R.string.wallet_import_invalid))
    }
}

/**
 * Returns the new address, or null when the WIF does not decode, the public key cannot be derived,
 * or WalletStore.add refuses the wallet.
 */
private fun importFromWif(
    ctx: Context,
    wif: String,
): String? {
    val decoded = VanityCrypto.decodeWif(wif.trim()) ?: return null
    val (key, compressed) = decoded
    // The compression flag decoded from the WIF picks the public key form, so the same key gives a
    // different address for its compressed and its uncompressed WIF.
    val pub = if (compressed) VanityCrypto.compressedPubkey(key) else VanityCrypto.uncompressedPubkey(key)
    val addr = pub?.let { VanityCrypto.p2pkhAddress(it) } ?: return null
    // Each import gets a random UUID id, the fixed label "imported" (shared by repeated imports)
    // and the earliest checkpoint as birthday.
    val wallet =
        VanityWallet(
            id = UUID.randomUUID().toString(),
            label = "imported",
            address = addr,
            compressed = compressed,
            birthday = CbfCheckpoints.EARLIEST,
        )
    // The trimmed WIF is stored, the same string that was decoded above.
    if (!WalletStore.add(ctx, wallet, wif.trim())) return null
    return addr
}

/**
 * Returns the new address, or null when any step fails. Nothing is stored unless every check
 * passes, and a wallet whose stored WIF does not read back is removed again.
 */
fun createRandomWallet(
    ctx: Context,
    wallets: List<VanityWallet>,
): String? {
    // Declared outside the try so the finally covers every exit,
    // including the early returns below.
    var seed: ByteArray? = null
    return try {
        // Nothing can be stored while the vault is enabled but locked.
        if (WalletVault.enabled.value && !WalletVault.isUnlocked()) {
            return null
        }
        // Up to four draws to find a key that yields a valid public key.
        for (attempt in 0 until 4) {
            val candidate = VanityCrypto.hardenedRandom32(ByteArray(0))
            if (VanityCrypto.compressedPubkey(candidate) != null) {
                seed = candidate
                break
            }
        }
        // If all four draws fail, seed is still null, so this returns null and the finally has
        // nothing to wipe.
        val key = seed ?: return null
        // The public key is derived again from the chosen key rather than kept from the loop.
        val pub = VanityCrypto.compressedPubkey(key) ?: return null
        val addr = VanityCrypto.p2pkhAddress(pub)
        val wif = VanityCrypto.wifCompressed(key)
        // Round-trip invariant: the WIF we store must decode back to the same
        // compressed key behind the address we display.
        val dec = VanityCrypto.decodeWif(wif) ?: return null
        // dec.first must equal key byte for byte and dec.second must be true (compressed); either
        // mismatch aborts before anything is stored.
        if (!dec.first.contentEquals(key) || !dec.second) return null
        // Public key hex checked against the WIF and the address; stored next
        // to the address.
        val checkPubHex = VanityCrypto.validatedPubkeyHex(wif, addr) ?: return null
        // The label is "address N". Labels that exactly match "address <digits>" supply the used
        // numbers, and N is the first unused value counting up from wallets.size + 1. For example,
        // three wallets labelled address 4, address 5 and imported start at 4; 4 and 5 are taken,
        // so N = 6.
        val wallet =
            VanityWallet(
                id = UUID.randomUUID().toString(),
                label = "address ${(wallets.map { w -> Regex("^address (\\d+)$").find(w.label)?.groupValues?.get(1)?.toIntOrNull() }.filterNotNull().toSet().let { used -> generateSequence(wallets.size + 1) { it + 1 }.first { it !in used } })}",
                address = addr,
                compressed = true,
                birthday = CbfCheckpoints.EARLIEST,
                loaderPubkeyHex = checkPubHex,
            )
        // A refused add returns null with nothing to undo.
        if (!WalletStore.add(ctx, wallet, wif)) return null
        // Read the stored WIF back and roll back if it does not match.
        if (WalletStore.wif(ctx, wallet.id) != wif) {
            WalletStore.remove(ctx, wallet.id) // don't leave an unspendable orphan behind
            return null
        }
        // addr is the value of the try; the finally still wipes seed before it is returned.
        addr
    } finally {
        // Wipe the raw key bytes on every exit.
        seed?.fill(0)
    }
}

/**
 * Draws one wallet row: identicon, label, truncated address, an optional not-backed-up line, and a
 * right-hand column with the balance and one status line read from the node.
 */
@Composable
private fun WalletRow(
    node: BdkNode,
    wallet: VanityWallet,
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    // Olgunlaşmamış UTXO toplamı; tx önbelleği ya da tip yüksekliği değişince yeniden hesaplanır.
    var immature by remember { mutableLongStateOf(0L) }
    // If unspentOutputs throws, the list is empty and immature becomes 0 instead of failing the
    // effect. A change in either key cancels the running effect and starts a new one.
    LaunchedEffect(node.txCacheVersion, node.tipHeight) {
        val utxos = kotlin.runCatching { node.unspentOutputs() }.getOrDefault(emptyList())
        immature = utxos.filter { it.immature }.sumOf { it.valueSats }
    }
    val rowModifier = Modifier
        .fillMaxWidth()
        .moduleFrame(Sha.pp)
        .clickableNoRipple(onClick)
        .padding(12.dp)
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Identicon(wallet.address, 26)
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // An empty label shows the default label. Labels are upper-cased and cut to one line
            // with an ellipsis.
            Text(
                text = wallet.label.ifEmpty { stringResource(R.string.wallet_default_label) }.uppercase(),
                style = Sha.mono(13f),
                color = Sha.pp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                letterSpacing = 1.sp,
            )
            // midTruncate keeps the first 12 and last 8 characters; strings of 21 characters or
            // fewer show in full.
            Text(
                text = wallet.address.midTruncate(),
                style = Sha.mono(11f),
                color = Sha.ppDim,
                maxLines = 1,
            )
            if (!selected) {
                Text(
                    text = stringResource(R.string.backup_not_backed_up),
                    style = Sha.mono(9f),
                    color = Sha.warn,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The balance uses the default locale's grouping, e.g. 1234567 shows as 1,234,567 in
            // an English locale.
            val amountText = stringResource(R.string.wallets_sats_amount, String.format("%,d", node.balanceSats))
            Text(
                text = amountText,
                style = Sha.mono(13f),
                color = Sha.pp,
                maxLines = 1,
            )
            // Durum satırı: önce bekleyen tutar, sonra olgunlaşmamış tutar, yoksa senkron durumu.
            when {
                // Only one status line shows. For example, pendingSats 0 with 5,000 immature sats
                // shows the immature line, even while the node is still syncing.
                node.pendingSats > 0 -> Text(
                    text = stringResource(
                        R.string.wallets_pending_zero_conf,
                        String.format("%,d", node.pendingSats),
                    ),
                    style = Sha.mono(9f),
                    color = Sha.pp.copy(alpha = 0.8f),
                )
                immature > 0 -> Text(
                    text = stringResource(
                        R.string.wallets_immature_short,
                        String.format("%,d", immature),
                    ),
                    style = Sha.mono(9f),
                    color = Sha.pp.copy(alpha = 0.9f),
                )
                else -> Text(
                    text = stringResource(
                        if (node.synced) R.string.wallets_synced_check else R.string.wallets_syncing,
                    ),
                    style = Sha.mono(9f),
                    color = Sha.ppDim,
                )
            }
        }
    }
}

/** Middle-truncate a long Bech32/hash: `bc1qrm3w6…lc8`. */
private fun String.midTruncate(head: Int = 12, tail: Int = 8): String =
  if (length <= head + tail + 1) this else take(head) + "\u2026" + takeLast(tail)

/**
 * A Double, so satsUsdLabel divides in floating point: 150,000 sats is 0.0015 BTC, which at a
 * quote of 60,000 gives ~$90.00.
 */
private const val SATS_PER_BTC = 100_000_000.0

/** The quote loop: refreshes the BTC price now and every minute ([WalletScreenBtcQuoteLoop]). */
private suspend fun runBtcQuote() = WalletScreenBtcQuoteLoop()()

/** Live BTC→USD quote (collects only while STARTED). `null` when unavailable. */
@Composable
fun btcQuote(): Double? {
  // repeatOnLifecycle cancels the quote loop when the owner drops below STARTED and relaunches it
  // on return. Keying on the owner restarts the loop if the owner changes.
  val owner = LocalLifecycleOwner.current
  LaunchedEffect(owner) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { runBtcQuote() } }
  // The value comes from BtcPrice.usd, not from the loop, so the last stored quote is still
  // returned while the loop is stopped.
  return BtcPrice.usd.collectAsState().value
}

/** USD value of an amount in sats given the current quote (null → no label). */
internal fun satsUsdLabel(sats: Long?, usd: Double?): String? =
  if (sats == null || sats < 0 || usd == null) null
  else "~\$" + String.format(Locale.US, "%,.2f", sats / SATS_PER_BTC * usd)

/**
 * Uses the default locale for grouping, unlike satsUsdLabel, which fixes Locale.US; e.g. 2500
 * gives 2,500 sats in an English locale.
 */
private fun fmtSats(v: Long): String = String.format("%,d sats", v)


/**
 * A bordered chip with the copy glyph and a label; the whole chip is the click target.
 */
@Composable
private fun CopyChip(label: String, onClick: () -> Unit) {
  Row(
    modifier = Modifier
      .border(1.dp, Sha.pp, Sha.shape)
      .clickableNoRipple(onClick)
      .padding(horizontal = 16.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CopyGlyph(tint = Sha.pp, size = 12.dp)
    Spacer(Modifier.width(6.dp))
    Text(label, color = Sha.pp, style = Sha.mono(12f))
  }
}

/**
 * The label is a placeholder: it is drawn in the same Box beneath the text field and only while
 * value is empty. dimmed only lowers the border alpha from 0.5 to 0.2, and enabled is passed
 * straight to the text field.
 */
@Composable
private fun Field(label: String, value: String, keyboardType: KeyboardType, enabled: Boolean = true, dimmed: Boolean = false, onChange: (String) -> Unit) {
  Box(
    Modifier
      .fillMaxWidth()
      .border(1.dp, Sha.pp.copy(alpha = if (dimmed) 0.2f else 0.5f), Sha.shape)
      .padding(12.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    if (value.isEmpty()) Text(label, color = Sha.ppDim, style = Sha.mono(13f))
    BasicTextField(
      value = value,
      onValueChange = onChange,
      enabled = enabled,
      textStyle = Sha.mono(13f).copy(color = Sha.pp),
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
      cursorBrush = SolidColor(Sha.pp),
      modifier = Modifier.fillMaxWidth(),
    )
  }
}

// Small state helpers used by the wallet screen's composables:
// setters that write into mutable state holders and getters that read values out of them.

private fun setRecordState(state: MutableState<RicochetRecord?>, record: RicochetRecord?) {
    // Each helper below only writes or reads .value of the holder it is given, with no other side
    // effect.
    state.value = record
}

private fun setWizardRequest(state: MutableState<WizardRequest?>, request: WizardRequest?) {
    state.value = request
}

private fun setReceiveWallet(state: MutableState<VanityWallet?>, wallet: VanityWallet?) {
    state.value = wallet
}

/**
 * confirmWifImport uses this setter to publish the imported address into the dialog's result
 * holder, which switches the dialog to its done view.
 */
private fun setAddressText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setAddressPair(state: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    state.value = pair
}

private fun setAddressRecord(state: MutableState<RicochetRecord?>, record: RicochetRecord?) {
    state.value = record
}

private fun isAddressBusy(state: State<Boolean>): Boolean = state.value

private fun addressRecords(state: State<List<RicochetRecord>>): List<RicochetRecord> = state.value

private fun isAddressReady(state: State<Boolean>): Boolean = state.value

private fun addressKeys(state: State<Set<String>>): Set<String> = state.value

private fun setImportKeyInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setImportKeyLabel(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setImportKeyStatus(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Writes longValue on the MutableLongState, so the Long is stored without boxing.
 */
private fun setWalletRowValue(state: MutableLongState, l: Long) {
    state.longValue = l
}
