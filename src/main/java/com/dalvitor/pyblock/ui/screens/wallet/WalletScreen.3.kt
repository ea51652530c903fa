package com.dalvitor.pyblock.ui.screens.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BackupStatus
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.RicochetHistory
import com.dalvitor.pyblock.data.wallet.RicochetRecord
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

/** Address control: a card of wallet tools followed by the wallet list. */
@Composable
private fun AddressControl(
    model: WalletViewModel, wallets: List<VanityWallet>,
    onSelect: (String) -> Unit, onGenerate: () -> Unit,
    onContacts: () -> Unit, onClose: () -> Unit,
) {
    // All state is declared before the early returns below, so each flag keeps its value while a
    // full-screen view replaces this card.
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
    // The air-gap hub takes over the whole screen; back closes the hub instead of leaving this
    // screen.
    if (airGap) { BackHandler { airGap = false }; AirGapHubScreen { airGap = false }; return }
    // A tracked ricochet chain opened from the history list.
    ricochetChain?.let {
        // The history flag stays true while a chain is open, so closing the chain falls back to
        // the history list rather than to this card.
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
    LaunchedEffect(Unit) {
        // The address book is loaded off the main thread, once each time this screen enters
        // composition.
        withContext(Dispatchers.IO) { com.dalvitor.pyblock.data.crypto.AddressBook.load(ctx) }
    }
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
            ToolRow("✚", stringResource(R.string.ac_generate_vanity), onClick = onGenerate)

            ToolRow("+", stringResource(R.string.wallet_ac_new),
                stringResource(R.string.wallet_ac_new_hint)) {
                Haptics.thock()
                // A null result means creation failed; otherwise the result is formatted into the
                // success text, and the pair's second value marks an error.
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
                    // Export failures come back through the callback and are shown in red under
                    // this row.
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
            // The history row appears only once there is a record or the stored history could not
            // be read.
            if (records.isNotEmpty() || ricUnreadable) {
                // Open means incomplete and not swept, e.g. three records with one incomplete and
                // one incomplete but swept give open = 1 and the value "incomplete · 1".
                val open = records.count { !it.isComplete && it.status != "swept" }
                ToolRow("⇄", stringResource(R.string.ac_ricochet_history),
                    value = when {
                        open > 0 -> "${stringResource(R.string.ric_incomplete)} · $open"
                        else -> records.size.toString()
                    },
                    valueColor = if (open > 0 || ricUnreadable) Sha.danger else null) {
                    ricochetHistory = true
                }
            }
            ToolRow("⊡",
                if (pwEnabled == true) stringResource(R.string.wallet_ac_lock_now)
                else stringResource(R.string.wallet_ac_enable_password)) {
                // Only an explicit true counts as enabled; any other state offers to set a
                // password instead.
                if (pwEnabled == true) { Haptics.warning(); WalletVault.lock() } else setPw = true
            }
            // Split standard wallets from PayNym ones.
            val paynymWallets = wallets.filter { it.label.startsWith("PayNym ←") }
            val walletList = wallets.filter { !it.label.startsWith("PayNym ←") }
            if (wallets.isNotEmpty()) {
                Column(Modifier.padding(top = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (walletList.isNotEmpty()) {
                        Text(stringResource(R.string.wallets_my_wallets), color = Sha.pp, letterSpacing = 3.sp, style = Sha.mono(14f))
                        walletList.forEach { w ->
                            WalletRow(model.node(w), w, w.id in backedUp) { regularWalletSelected(onSelect, w) }
                        }
                    }
                    if (paynymWallets.isNotEmpty()) {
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
    if (showImport) ImportKeyDialog { showImport = false }
    if (message) MessageSignDialog { message = false }
    if (contacts) ContactsSheet(null) { contacts = false }
    // Turning off the platform default width lets the password screen use the full window; setting
    // a password closes it.
    if (setPw) Dialog(onDismissRequest = { setPw = false },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        SetPasswordScreen(onSet = { setPw = false })
    }
}

@Composable
private fun WalletRow(node: BdkNode, w: VanityWallet, backedUp: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .clickableNoRipple { Haptics.tap(); onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("◇", color = Sha.pp, style = Sha.mono(10f))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(w.label, color = Sha.pp, style = Sha.mono(3f))
            Text(node.firstReceiveAddress(), color = PyTheme.label, style = Sha.mono(10f))
        }
        // Marks a wallet that has been backed up.
        if (backedUp) Text("♻", color = Sha.ok, fontSize = 10.sp, modifier = Modifier.padding(end = 6.dp))
        Text("›", color = PyTheme.label, fontSize = 16.sp)
    }
}

@Composable
private fun ImportKeyDialog(onDismiss: () -> Unit) {
    var newBlock by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Opened after an import, with no key or fingerprint passed in.
    if (newBlock) AddWalletBlockSheet(key = null, unlockFingerprint = null) { newBlock = false }
    // A watch-only key cannot sign; warn about it after import.
    val watch = stringResource(R.string.addr_watch_only_warn)
    com.dalvitor.pyblock.ui.components.KeyImportDialog(
        onDismiss = onDismiss,
        onImport = { ok ->
            Haptics.success(); onDismiss()
            if (!ok) android.widget.Toast.makeText(ctx, watch,
                android.widget.Toast.LENGTH_LONG).show()
            newBlock = true
        }
    )
}
