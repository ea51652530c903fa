/*
 * Provides the screens that move a PSBT between an offline signing phone and an online
 * broadcasting phone. AirGapHubScreen keeps a mode string: null shows the menu, "sign" shows
 * SignPane and "broadcast" shows BroadcastPane. Each pane keeps its own input, scanner flag and
 * error state. It launches signTransaction or broadcastTransaction with the MutableState holders
 * themselves, so those calls can set the values the pane reads back. AirGapExportScreen shows an
 * already built unsigned PSBT as a QR code and as text, with a copy button.
 */
package com.dalvitor.pyblock.ui.screens.airgap

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.QrScanner
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.ShaScreenTitle
import com.dalvitor.pyblock.ui.screens.wallet.commandRow
import com.dalvitor.pyblock.ui.screens.wallet.sectionLabel
import com.dalvitor.pyblock.ui.screens.wallet.sheetBtn
import com.dalvitor.pyblock.ui.sha.Sha
import kotlinx.coroutines.launch

/**
 * Air-gap signing hub. On the offline phone that holds the key: take an unsigned PSBT (paste or
 * scan), sign it behind the vault and hand the signed PSBT back as QR/text. On the online phone:
 * take a signed PSBT and broadcast it.
 */
@Composable
fun AirGapHubScreen(onClose: () -> Unit) {
    SecureFlag()
    // mode uses plain remember, so a configuration change that recreates the activity brings the
    // user back to the menu.
    var mode by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().background(Sha.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ShaScreenTitle(stringResource(R.string.addr_airgap), Modifier.weight(1f))
            // The close mark works in two steps: inside a pane it returns to the menu, and only
            // from the menu does it call onClose.
            Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); if (mode != null) mode = null else onClose() })
        }
        // Any mode value other than the two known strings falls through to the menu.
        when (mode) {
            "sign" -> SignPane()
            "broadcast" -> BroadcastPane()
            else -> {
                Text(stringResource(R.string.ag_hub_intro), color = Sha.pp, style = Sha.mono(11f))
                Text(stringResource(R.string.ag_hub_sub), color = Sha.ppDim, style = Sha.mono(9f))
                commandRow("✎", stringResource(R.string.ag_hub_sign), stringResource(R.string.ag_hub_sign_sub)) { mode = "sign" }
                commandRow("⇡", stringResource(R.string.ag_hub_broadcast), stringResource(R.string.ag_hub_broadcast_sub)) { mode = "broadcast" }
                Text(stringResource(R.string.ag_hub_tip), color = Sha.faint, style = Sha.mono(9f))
            }
        }
    }
}

/** Offline side: sign an unsigned PSBT and show the signed one. */
@Composable
private fun SignPane() {
    // The context is captured at composition so it can be handed to signTransaction inside the
    // coroutine.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    // signed and error are kept as holder objects, not delegated vars, because signTransaction
    // receives the holders.
    val signed = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // While scanning, the scanner replaces the whole pane through an early return. A scan stores
    // the trimmed text and ends scanning, while closing the scanner leaves the input unchanged.
    if (scanning) {
        Box(Modifier.fillMaxWidth().heightIn(min = 360.dp)) {
            QrScanner(stringResource(R.string.ag_scan_psbt), onScanned = { input = it.trim(); scanning = false },
                onClose = { scanning = false })
        }
        return
    }
    // Once a signed PSBT is present, the result view replaces the form entirely.
    val out = signed.value
    if (out != null) {
        sectionLabel(stringResource(R.string.ag_signed))
        Text(stringResource(R.string.ag_signed_note), color = Sha.ppDim, style = Sha.mono(9f))
        QrCode(out, 260.dp)
        sheetBtn(stringResource(R.string.ag_copy_signed), Sha.pp, filled = true) {
            Haptics.tap(); clipboard.setText(AnnotatedString(out))
        }
        // Clearing signed and input returns the pane to an empty form.
        sheetBtn(stringResource(R.string.ag_sign_another), Sha.ppDim) { signed.value = null; input = "" }
        return
    }
    sectionLabel(stringResource(R.string.ag_sign_title))
    Text(stringResource(R.string.ag_sign_intro), color = Sha.pp, style = Sha.mono(10f))
    Text(stringResource(R.string.ag_sign_sub), color = Sha.ppDim, style = Sha.mono(9f))
    // Every edit is trimmed, so a space typed at either end disappears immediately. Any edit also
    // clears the previous error.
    PsbtField(input) { input = it.trim(); error.value = null }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        sheetBtn(stringResource(R.string.ag_paste_psbt), Sha.pp, Modifier.weight(1f)) {
            // A null clipboard leaves both input and error untouched.
            clipboard.getText()?.text?.let { input = it.trim(); error.value = null }
        }
        sheetBtn(stringResource(R.string.ag_scan_psbt), Sha.pp, Modifier.weight(1f)) { scanning = true }
    }
    error.value?.let { Text(it, color = Sha.danger, style = Sha.mono(10f)) }
    sheetBtn(stringResource(R.string.ag_sign), Sha.pp, filled = true, enabled = input.isNotEmpty()) {
        Haptics.thock()
        // The coroutine runs in rememberCoroutineScope, so it is cancelled if the pane leaves
        // composition, for example when the close mark returns to the menu.
        scope.launch { signTransaction(ctx, input, signed, error) }
    }
}

/** Online side: broadcast a signed PSBT and show the txid. */
@Composable
private fun BroadcastPane() {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    // broadcasting is a holder passed to broadcastTransaction, and the button reads it to change
    // its label and disable itself.
    val broadcasting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // An empty txid means nothing has been broadcast yet. This differs from SignPane, which uses
    // null for "no result".
    val txid = remember { mutableStateOf("") }
    if (scanning) {
        Box(Modifier.fillMaxWidth().heightIn(min = 360.dp)) {
            QrScanner(stringResource(R.string.ag_scan_signed), onScanned = { input = it.trim(); scanning = false },
                onClose = { scanning = false })
        }
        return
    }
    // No control here resets txid, so the result stays until the close mark leaves the pane.
    if (txid.value.isNotEmpty()) {
        sectionLabel(stringResource(R.string.ag_broadcast_done))
        Text(stringResource(R.string.ag_sent_to_network), color = Sha.ok, style = Sha.mono(10f))
        Text(txid.value, color = Sha.pp, style = Sha.mono(11f))
        sheetBtn(stringResource(R.string.ag_copy_txid), Sha.pp) {
            Haptics.tap(); clipboard.setText(AnnotatedString(txid.value))
        }
        return
    }
    sectionLabel(stringResource(R.string.ag_broadcast_title))
    Text(stringResource(R.string.ag_broadcast_intro), color = Sha.pp, style = Sha.mono(10f))
    Text(stringResource(R.string.ag_broadcast_sub), color = Sha.ppDim, style = Sha.mono(9f))
    PsbtField(input) { input = it.trim(); error.value = null }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        sheetBtn(stringResource(R.string.ag_paste_signed), Sha.pp, Modifier.weight(1f)) {
            clipboard.getText()?.text?.let { input = it.trim(); error.value = null }
        }
        sheetBtn(stringResource(R.string.ag_scan_signed), Sha.pp, Modifier.weight(1f)) { scanning = true }
    }
    error.value?.let { Text(it, color = Sha.danger, style = Sha.mono(10f)) }
    // The button needs non-empty input and no broadcast in flight, so a second tap during a
    // broadcast has no effect.
    sheetBtn(
        stringResource(if (broadcasting.value) R.string.ag_broadcasting else R.string.ag_broadcast),
        Sha.pp, filled = true, enabled = input.isNotEmpty() && !broadcasting.value,
    ) {
        Haptics.thock()
        scope.launch { broadcastTransaction(ctx, input, broadcasting, error, txid) }
    }
}

@Composable
private fun PsbtField(value: String, onChange: (String) -> Unit) {
    // The border is applied before the padding, so the 10dp sits inside the border. The box is at
    // least 90dp tall, and the field inside shows at most six lines.
    Box(Modifier.fillMaxWidth().heightIn(min = 90.dp).border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape).padding(10.dp)) {
        BasicTextField(value, onChange, textStyle = Sha.mono(10f).copy(color = Sha.pp),
            cursorBrush = SolidColor(Sha.pp), maxLines = 6, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * The unsigned PSBT of a reviewed send, for signing on an air-gapped phone: as a QR code and as
 * text to copy. [onClose] returns to the wizard.
 */
@Composable
fun AirGapExportScreen(psbtB64: String, onClose: () -> Unit) {
    // Shows the base64 PSBT as a 280dp QR code and as text clipped to four lines, so copying is
    // the way to get the full string.
    val clipboard = LocalClipboardManager.current
    // copied only switches the button label, and nothing sets it back within this screen.
    var copied by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Sha.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ShaScreenTitle(stringResource(R.string.ag_unsigned_title), Modifier.weight(1f))
            Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() })
        }
        Text(stringResource(R.string.ag_unsigned_intro), color = Sha.pp, style = Sha.mono(10f))
        QrCode(psbtB64, 280.dp)
        Text(psbtB64, color = Sha.ppDim, style = Sha.mono(8f), maxLines = 4, textAlign = TextAlign.Center)
        sheetBtn(stringResource(if (copied) R.string.wiz_copied else R.string.ag_copy_psbt), Sha.pp, filled = true) {
            Haptics.tap(); clipboard.setText(AnnotatedString(psbtB64)); copied = true
        }
        Text(stringResource(R.string.ag_unsigned_sub), color = Sha.ppDim, style = Sha.mono(9f))
    }
}
