/*
 * A Compose dialog that either signs text with a stored wallet's key or checks a signature against
 * an address, with one boolean choosing which pane is drawn. The wallet list is collected from
 * WalletStore.wallets; on Sign the chosen wallet's WIF is fetched and passed with the message to
 * MessageSign.sign, while Verify passes the trimmed address and signature plus the untrimmed
 * message to MessageSign.verify. Editing any input clears the result derived from it, so a
 * signature or a verdict is never shown beside inputs it was not computed from. The private
 * helpers below draw the tabs, captions, fields and buttons in the Sha palette.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.MessageSign
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Message Sign / Verify dialog — sign arbitrary text with a local wallet or verify a
 * signature against an address. Sign|Verify tabs, wallet picker, message and signature fields.
 */
@Composable
fun MessageSignDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Collected as state so the dialog recomposes whenever the store publishes a new wallet list.
    val wallets by WalletStore.wallets.collectAsState()

    var isSignTab by remember { mutableStateOf(true) }
    // Seeded only on first composition; if the list is empty at that moment this stays null, and
    // the fallback below covers wallets that arrive later.
    var walletId by remember { mutableStateOf(wallets.firstOrNull()?.id) }
    var walletMenu by remember { mutableStateOf(false) }

    // Sign tab state
    var msgToSign by remember { mutableStateOf("") }
    // An empty string means there is nothing to show; it is also what a failed signing attempt
    // leaves behind.
    var signature by remember { mutableStateOf("") }
    // Verify tab state
    var vAddress by remember { mutableStateOf("") }
    var vMessage by remember { mutableStateOf("") }
    var vSignature by remember { mutableStateOf("") }
    // Three states: null hides the result row until Verify is pressed, and true or false picks the
    // tick or the cross.
    var verifyResult by remember { mutableStateOf<Boolean?>(null) }

    // Uses the picked id while it still matches a wallet, otherwise the first wallet, otherwise
    // null. For example, if the picked wallet is removed, the first remaining one is shown; with
    // an empty list the value is null and the Sign button is disabled.
    val wallet = wallets.firstOrNull { it.id == walletId } ?: wallets.firstOrNull()

    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here: background and border are drawn before the padding, so the
        // padding sits inside the frame, and the scroll is applied last so content taller than the
        // 640dp cap scrolls inside it.
        Column(
            Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 640.dp)
                .background(Sha.bg)
                .border(1.dp, Sha.pp, Sha.shape)
                .padding(18.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Title + close
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ShaScreenTitle(stringResource(R.string.msgsign_title))
                Spacer(Modifier.weight(1f))
                Text("✕", color = Sha.ppDim, style = Sha.mono(20f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() }.padding(4.dp))
            }
            Spacer(Modifier.height(12.dp))

            // Tabs: Sign | Verify
            Row(Modifier.fillMaxWidth()) {
                Tab(stringResource(R.string.msgsign_tab_sign), isSignTab) { Haptics.select(); isSignTab = true }
                Tab(stringResource(R.string.msgsign_tab_verify), !isSignTab) { Haptics.select(); isSignTab = false }
            }
            Spacer(Modifier.height(14.dp))

            // Both panes keep their state in the remembered variables above, so switching tabs
            // keeps whatever was typed in either pane.
            if (isSignTab) {
                // ── Sign ─────────────────────────────────────────────────────────
                Label(this, stringResource(R.string.msgsign_label_address))
                // Wallet picker
                Column(
                    Modifier.fillMaxWidth()
                        .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                        .clickableNoRipple { Haptics.select(); walletMenu = !walletMenu }
                        .padding(12.dp)
                ) {
                    Text(wallet?.label ?: stringResource(R.string.msgsign_no_wallets),
                        color = Sha.pp, style = Sha.mono(13f))
                    Text(wallet?.address ?: "—", color = Sha.ppDim, maxLines = 1, style = Sha.mono(10f))
                }
                // The wallet choices expand inline under the picker rather than in a popup, each
                // showing the label and the first 12 characters of the address.
                if (walletMenu) {
                    wallets.forEach { w ->
                        Text(stringResource(R.string.msgsign_wallet_item, w.label, w.address.take(12)),
                            color = Sha.pp, style = Sha.mono(11f),
                            modifier = Modifier.fillMaxWidth().clickableNoRipple {
                                // The old signature was made with the previous wallet's key, so it
                                // is cleared along with closing the menu.
                                Haptics.select(); walletId = w.id; signature = ""; walletMenu = false
                            }.padding(horizontal = 8.dp, vertical = 6.dp))
                    }
                }
                Spacer(Modifier.height(12.dp))

                Label(this, stringResource(R.string.msgsign_label_message))
                // Changing the message invalidates any signature already shown.
                MultilineField(msgToSign, 88.dp) { msgToSign = it; signature = "" }
                Spacer(Modifier.height(14.dp))

                // The WIF is read from WalletStore only when the button is pressed and kept in a
                // local value. If there is no wallet, no WIF, or sign returns null, the signature
                // becomes empty, so a failure simply leaves the signature block hidden.
                ActionButton(
                    labelResText = stringResource(R.string.msgsign_btn_sign),
                    enabled = wallet != null && msgToSign.isNotBlank(),
                    accent = Sha.pp,
                    onClick = {
                        Haptics.thock()
                        val wif = wallet?.let { WalletStore.wif(ctx, it.id) }
                        signature = if (wif != null) (MessageSign.sign(msgToSign, wif) ?: "") else ""
                    }
                )
                // The signature block and the Copy button appear only after a signing attempt that
                // produced text.
                if (signature.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Label(this, stringResource(R.string.msgsign_label_signature))
                    Text(signature, color = Sha.pp, style = Sha.mono(11f),
                        modifier = Modifier.fillMaxWidth()
                            .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                            .padding(10.dp))
                    Spacer(Modifier.height(8.dp))
                    // A transparent accent switches ActionButton to its outline style, using
                    // labelColor for the text and Sha.pp for the border.
                    ActionButton(stringResource(R.string.msgsign_btn_copy), enabled = true,
                        accent = androidx.compose.ui.graphics.Color.Transparent,
                        onClick = {
                            Haptics.tap()
                            clipboard.setText(AnnotatedString(signature))
                        }, labelColor = Sha.pp)
                }
            } else {
                // ── Verify ───────────────────────────────────────────────────────
                Label(this, stringResource(R.string.msgsign_label_address))
                // Each verify field resets verifyResult, so an old verdict disappears as soon as
                // any input changes.
                MultilineField(vAddress, 44.dp, 12f) { vAddress = it; verifyResult = null }
                Spacer(Modifier.height(12.dp))
                Label(this, stringResource(R.string.msgsign_label_message))
                MultilineField(vMessage, 72.dp) { vMessage = it; verifyResult = null }
                Spacer(Modifier.height(12.dp))
                Label(this, stringResource(R.string.msgsign_label_signature))
                MultilineField(vSignature, 64.dp, 11f) { vSignature = it; verifyResult = null }
                Spacer(Modifier.height(14.dp))

                // The message only needs to be non-empty, so a message made only of whitespace
                // still enables the button. The message is passed exactly as typed, while the
                // address and the signature are trimmed before verify.
                ActionButton(
                    labelResText = stringResource(R.string.msgsign_btn_verify),
                    enabled = vAddress.isNotBlank() && vMessage.isNotEmpty() && vSignature.isNotBlank(),
                    accent = Sha.pp,
                    onClick = {
                        Haptics.thock()
                        verifyResult = MessageSign.verify(vAddress.trim(), vMessage, vSignature.trim())
                    }
                )
                // Drawn only after a verify call, because every edit resets the value to null.
                verifyResult?.let { ok ->
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth()
                        .border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
                        .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center) {
                        Text(if (ok) "✓" else "✗", color = Sha.pp,
                            style = Sha.mono(20f, FontWeight.ExtraBold))
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (ok) stringResource(R.string.msgsign_result_valid)
                            else stringResource(R.string.msgsign_result_invalid),
                            color = Sha.pp, letterSpacing = 1.sp, style = Sha.mono(12f))
                    }
                }
            }
        }
    }
}

/**
 * weight(1f) gives both tabs an equal share of the row; the active tab has a filled Sha.pp
 * background with Sha.bg text, and the other is transparent with dim text.
 */
@Composable
private fun RowScope.Tab(label: String, active: Boolean, onClick: () -> Unit) {
    Text(label, letterSpacing = 2.sp, style = Sha.mono(13f),
        color = if (active) Sha.bg else Sha.ppDim,
        textAlign = TextAlign.Center,
        modifier = Modifier.weight(1f)
            .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
            .background(if (active) Sha.pp else androidx.compose.ui.graphics.Color.Transparent)
            .clickableNoRipple(onClick).padding(vertical = 9.dp))
}

/**
 * Draws the small, dim, widely spaced caption that sits above each field, with 4dp of space below
 * it.
 */
@Composable
private fun Label(s: androidx.compose.foundation.layout.ColumnScope, label: String) {
    Text(label, color = Sha.ppDim, letterSpacing = 2.sp, style = Sha.mono(10f),
        modifier = Modifier.padding(bottom = 4.dp))
}

/**
 * A fixed-height bordered text box that asks for an ASCII keyboard. It is not limited to one line,
 * so long text wraps inside the given height; callers pass 44dp for an address and up to 88dp for
 * a message.
 */
@Composable
private fun MultilineField(value: String, height: androidx.compose.ui.unit.Dp,
    fontSize: Float = 13f, onChange: (String) -> Unit) {
    BasicTextField(
        value = value, onValueChange = onChange,
        textStyle = Sha.mono(fontSize).copy(color = Sha.pp),
        cursorBrush = SolidColor(Sha.pp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        modifier = Modifier.fillMaxWidth().height(height)
            .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape).padding(10.dp),
    )
}

/**
 * Gives one of three looks. When enabled with a solid accent, it has an accent fill and border
 * with Sha.bg text. When enabled with a transparent accent, it has no fill, a Sha.pp border and
 * labelColor text, as with the Copy button. When disabled, the text and border are dim and taps
 * are ignored, even though the click modifier stays attached.
 */
@Composable
private fun ActionButton(labelResText: String, enabled: Boolean,
    accent: androidx.compose.ui.graphics.Color,
    labelColor: androidx.compose.ui.graphics.Color = Sha.bg,
    onClick: () -> Unit) {
    Text(labelResText,
        color = if (enabled) (if (accent == androidx.compose.ui.graphics.Color.Transparent) labelColor else Sha.bg) else Sha.ppDim,
        letterSpacing = 1.sp, style = Sha.mono(14f),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
            .background(if (enabled && accent != androidx.compose.ui.graphics.Color.Transparent) accent else androidx.compose.ui.graphics.Color.Transparent)
            .border(1.dp, if (enabled) (if (accent == androidx.compose.ui.graphics.Color.Transparent) Sha.pp else accent) else Sha.ppDim, Sha.shape)
            .clickableNoRipple { if (enabled) onClick() }.padding(vertical = 12.dp))
}
