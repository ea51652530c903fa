/*
 * Shows the device's PayNym payment code, lets the user reveal its identity key behind a vault
 * confirmation, and restores an identity from a typed, pasted or scanned key. All state lives in
 * remembered Compose variables. Vault flags drive a LaunchedEffect that wipes any revealed key
 * while the vault is locked. Reveal and restore each run in a coroutine that first awaits
 * VaultConfirm.confirm and stops if it returns false. Restore is two steps: parse the input into a
 * pending identity, then confirm to write it. Any change to the input discards the pending
 * identity.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.PaynymName
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.components.copySensitiveToClipboard
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.QrScanner
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.components.GuardWindowTouches
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.LocalizedApp
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.moduleFrame
import kotlinx.coroutines.launch

/**
 * PayNym identity, backup + restore.
 *
 * Back up reveals the identity key as QR + copy, with a danger-color warning.
 *
 * Restore: paste/type OR scan the backup key, check it, then an explicit
 * confirm whose copy names the consequence.
 */
@Composable
fun PaynymIdentityScreen(onBack: () -> Unit) {
    SecureFlag()
    GuardWindowTouches()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Read once on first composition; afterwards only the vault effect, a failed reveal or a
    // successful restore change it. An empty string hides the cosmic name and code below and marks
    // the code as needing a re-read.
    var myCode by remember { mutableStateOf(PaymentCode.myCode(context)) }
    var hasIdentity by remember { mutableStateOf(PaymentCode.identityExists(context)) }
    // Holds the secret key only while it is shown; every hide path and the vault-lock path set it
    // back to null.
    var identityKey by remember { mutableStateOf<String?>(null) }
    // While true, the reveal button is not offered, so a second tap cannot start another read
    // during a pending one.
    var vaultPrompted by remember { mutableStateOf(false) }
    var revealed by remember { mutableStateOf(false) }
    // Hide the revealed key while the vault is locked; once it is open again,
    // re-read the code if it is still empty.
    val pnymVaultOn by WalletVault.enabled.collectAsState()
    val pnymVaultOpen by WalletVault.unlocked.collectAsState()
    // Runs on first composition and whenever either flag changes. With the vault on and locked,
    // the key is dropped even if it is on screen. In any other state, an empty code is read again
    // along with identityExists, for example after unlocking following a failed read.
    LaunchedEffect(pnymVaultOn, pnymVaultOpen) {
        if (pnymVaultOn && !pnymVaultOpen) {
            revealed = false
            identityKey = null
        } else if (myCode.isEmpty()) {
            myCode = PaymentCode.myCode(context)
            hasIdentity = PaymentCode.identityExists(context)
        }
    }

    // Restore flow state.
    var restoreOpen by remember { mutableStateOf(false) }
    var restoreInput by remember { mutableStateOf("") }
    var pendingIdentity by remember { mutableStateOf<PaymentCode.Identity?>(null) }
    var restoreError by remember { mutableStateOf<String?>(null) }
    var restoredNotice by remember { mutableStateOf(false) }
    var scanOpen by remember { mutableStateOf(false) }

    // The scanned text replaces the input the same way pasting does: trimmed, with any pending
    // identity and error cleared, so it must be checked again.
    if (scanOpen) {
        Dialog(onDismissRequest = { scanOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            LocalizedApp {
                QrScanner(
                    title = stringResource(R.string.pnym_id_scan_title),
                    onScanned = { scanned ->
                        restoreInput = scanned.trim()
                        pendingIdentity = null
                        restoreError = null
                        scanOpen = false
                    },
                    onClose = { scanOpen = false },
                )
            }
        }
    }

    // The Box stacks the Starfield behind the scrolling column.
    Box(modifier = Modifier.fillMaxSize().background(Sha.bg), contentAlignment = Alignment.TopStart) {
    Starfield()
    // imePadding keeps the restore field above the soft keyboard, and verticalScroll lets the
    // content grow past the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ShaScreenTitle(stringResource(R.string.pnym_id_title)); Spacer(Modifier.weight(1f))
            Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onBack() })
        }
        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.pnym_id_explain), color = Sha.ppDim, style = Sha.mono(10f))

        Spacer(Modifier.height(10.dp))
        // Nothing is shown until a non-empty code is known, so PaynymName.cosmic is never called
        // with an empty string.
        if (myCode.isNotEmpty()) {
            Text(PaynymName.cosmic(myCode), color = Sha.pp, style = Sha.mono(13f))
            Text(myCode, color = Sha.pp, style = Sha.mono(9f))
        }

        Spacer(Modifier.height(16.dp))
        Column(
            modifier = Modifier.fillMaxWidth().moduleFrame(Sha.pp).padding(14.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Copying the delegated state into a local val lets the null check smart-cast key for
            // the QR, text and copy button below.
            val key = identityKey
            if (revealed && key != null) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.border(2.dp, Sha.pp, Sha.shape)) { QrCode(key, size = 180.dp) }
                }
                Spacer(Modifier.height(10.dp))
                Text(key, color = Sha.danger, style = Sha.mono(10f))
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.pnym_id_warn), color = Sha.warn, style = Sha.mono(9f))
                Spacer(Modifier.height(10.dp))
                // The key is copied with a fixed clipboard label and a warning haptic.
                IdButton(stringResource(R.string.pnym_id_copy), Sha.danger) {
                    Haptics.warning()
                    copySensitiveToClipboard(context, key, "PayNym identity key")
                }
                Spacer(Modifier.height(8.dp))
                IdButton(stringResource(R.string.pnym_id_hide), Sha.ppDim) {
                    revealed = false; identityKey = null
                }
            } else if (hasIdentity && !vaultPrompted) {
                IdButton(stringResource(R.string.pnym_id_reveal), Sha.pp) {
                    Haptics.warning()
                    scope.launch {
                        // A refused or cancelled vault confirmation reveals nothing.
                        if (!VaultConfirm.confirm(context.getString(R.string.vault_reason_paynym_key))) return@launch
                        // Set only after a successful confirmation and cleared as soon as
                        // myIdentityKey returns.
                        vaultPrompted = true
                        val key = PaymentCode.myIdentityKey(context)
                        vaultPrompted = false
                        // A null key also empties myCode, which hides the displayed code and lets
                        // the vault effect re-read it on the next vault state change.
                        if (key == null) myCode = ""
                        identityKey = key
                        // revealed follows the result, so a null key leaves the panel hidden.
                        revealed = key != null
                    }
                }
            } else if (!hasIdentity && pnymVaultOn && !pnymVaultOpen) {
                Text(stringResource(R.string.pnym_id_locked), color = Sha.ppDim, style = Sha.mono(10f))
            } else {
                Text(stringResource(R.string.pnym_id_unreadable), color = Sha.danger, style = Sha.mono(10f))
            }
        }

        // ── Restore ──
        Spacer(Modifier.height(16.dp))
        // Set only after a successful restore; opening the restore panel again clears it.
        if (restoredNotice) {
            Text(stringResource(R.string.pnym_id_restored), color = Sha.pp, style = Sha.mono(10f))
            Spacer(Modifier.height(8.dp))
        }
        if (!restoreOpen) {
            // Opening the panel resets error, notice and pending identity but keeps restoreInput,
            // which only Cancel or a successful restore empties.
            IdButton(stringResource(R.string.pnym_id_restore), Sha.pp) {
                Haptics.tap(); restoreOpen = true; restoreError = null; restoredNotice = false
                pendingIdentity = null
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().moduleFrame(Sha.pp).padding(14.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    Modifier.fillMaxWidth()
                        .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape).padding(12.dp)
                ) {
                    if (restoreInput.isEmpty()) {
                        Text(stringResource(R.string.pnym_id_input_hint), color = Sha.ppDim, style = Sha.mono(12f))
                    }
                    // Every keystroke clears the pending identity and error, so the confirm button
                    // always refers to the current text. The Password keyboard type and disabled
                    // autocorrect apply to this secret input.
                    BasicTextField(
                        value = restoreInput,
                        onValueChange = { restoreInput = it; pendingIdentity = null; restoreError = null },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = Sha.mono(11f).copy(color = Sha.pp),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                        singleLine = false,
                        cursorBrush = SolidColor(Sha.pp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.wallet_scan), color = Sha.pp, style = Sha.mono(11f),
                        modifier = Modifier.clickableNoRipple { Haptics.tap(); scanOpen = true })
                    Spacer(Modifier.width(16.dp))
                    Text(stringResource(R.string.wallet_paste), color = Sha.pp, style = Sha.mono(11f),
                        modifier = Modifier.clickableNoRipple { clipboard.getText()?.let {
                            restoreInput = it.text.trim(); pendingIdentity = null; restoreError = null } })
                    Spacer(Modifier.weight(1f))
                    // Cancel closes the panel and discards the typed key and any parsed identity.
                    Text(stringResource(R.string.wallet_cancel), color = Sha.ppDim, style = Sha.mono(11f),
                        modifier = Modifier.clickableNoRipple {
                            restoreOpen = false; restoreInput = ""; pendingIdentity = null; restoreError = null })
                }
                Spacer(Modifier.height(10.dp))

                // A null pending identity shows the Check step; a non-null one shows the confirm
                // step.
                val pending = pendingIdentity
                if (pending == null) {
                    IdButton(stringResource(R.string.pnym_id_check), Sha.pp) {
                        // A parse returning null counts as invalid input and shows an error; the
                        // input is kept so the user can edit it.
                        val id = PaymentCode.parseIdentityKey(restoreInput)
                        if (id == null) {
                            Haptics.error(); restoreError = context.getString(R.string.pnym_id_invalid)
                        } else { pendingIdentity = id; restoreError = null }
                    }
                } else {
                    // The warning text depends on whether an identity already exists: writing a
                    // new one or replacing the current one.
                    Text(
                        stringResource(if (!hasIdentity) R.string.pnym_id_will_write
                            else R.string.pnym_id_will_replace),
                        color = Sha.danger, style = Sha.mono(10f),
                    )
                    Spacer(Modifier.height(6.dp))
                    // Shows the payment code encoded from the parsed identity so it can be
                    // compared before anything is written.
                    Text(stringResource(R.string.pnym_id_restores_to, PaymentCode.encode(pending)),
                        color = Sha.pp, style = Sha.mono(9f))
                    Spacer(Modifier.height(10.dp))
                    IdButton(stringResource(R.string.pnym_id_confirm_restore), Sha.danger) {
                        // The closure holds the pending value captured at composition, so the
                        // identity written is the one whose code is displayed, not a fresh parse
                        // of the input.
                        scope.launch {
                            if (!VaultConfirm.confirm(context.getString(R.string.vault_reason_paynym_restore))) return@launch
                            val outcome = PaymentCode.restoreIdentity(context, pending)
                            // Only DECRYPT_FAILED stops here, showing the locked message. Every
                            // other outcome takes the success path below.
                            if (outcome == PaymentCode.RestoreOutcome.DECRYPT_FAILED) {
                                restoreError = context.getString(R.string.pnym_id_locked)
                                return@launch
                            }
                            Haptics.success()
                            // The code is read back from storage after the write instead of being
                            // derived from pending.
                            myCode = PaymentCode.myCode(context)
                            hasIdentity = true
                            // Any key revealed before the restore belongs to the old identity, so
                            // it is dropped and hidden.
                            identityKey = null; revealed = false
                            pendingIdentity = null; restoreInput = ""
                            restoreOpen = false; restoreError = null; restoredNotice = true
                        }
                    }
                }
                // Shared by both steps: the invalid-key error from Check and the locked error from
                // the restore.
                restoreError?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = Sha.danger, style = Sha.mono(9f))
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
    }
}

/**
 * A full-width button drawn as centred text. Its border uses the given color at 0.7 alpha, and the
 * vertical padding applied after clickableNoRipple lies inside the tappable area.
 */
@Composable private fun IdButton(text: String, color: Color, onClick: () -> Unit) = Text(
    text, color = color, letterSpacing = 1.sp, textAlign = TextAlign.Center, style = Sha.mono(12f),
    modifier = Modifier.fillMaxWidth()
        .border(1.dp, color.copy(alpha = 0.7f), Sha.shape).clickableNoRipple(onClick)
        .padding(vertical = 11.dp),
)
