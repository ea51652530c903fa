package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.PaynymName
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.components.LockGlyph
import com.dalvitor.pyblock.ui.sha.Sha

// Send step of the wallet wizard: destination entry with its links, the destination
// status line, an optional footer and the available amount card.
@Composable private fun StepTo(
    addr: String, setA: (String) -> Unit,
    isPayNym: Boolean, qbUri: String,
    valid: Boolean, destNym: String?, isOwn: Boolean,
    sendable: Long, btcPrice: Double?,
    fixedWallet: VanityWallet?,
    selectedCoins: List<SendMath.Coin>,
    coinsLoaded: Boolean,
    onBook: () -> Unit, onScan: () -> Unit,
    onPaste: () -> Unit,
    footer: @Composable () -> Unit = {}
) {
    val ctx = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { label(stringResource(R.string.wiz_send_to)) }
            linkButton(stringResource(R.string.wiz_contacts), onBook)
            Spacer(Modifier.width(14.dp))
            linkButton(stringResource(R.string.wallet_scan), onScan)
            Spacer(Modifier.width(14.dp))
            linkButton(stringResource(R.string.wallet_paste), onPaste)
        }
        Box(Modifier.fillMaxWidth()
            .border(1.dp, Sha.pp.copy(alpha = if (valid) 0.7f else 0.4f), Sha.shape)
            .padding(12.dp)) {
            // The placeholder sits beneath the empty text field in the same Box and disappears
            // once anything is typed.
            if (addr.isEmpty()) Text(stringResource(R.string.wallet_send_to_placeholder),
                color = Sha.ppDim, style = Sha.mono(14f))
            // Autocorrect is off so the keyboard cannot alter address characters. Up to five
            // wrapped lines keep a long payment code visible.
            BasicTextField(
                value = addr,
                onValueChange = setA,
                modifier = Modifier.fillMaxWidth(),
                textStyle = Sha.mono(14f).copy(color = Sha.pp),
                cursorBrush = SolidColor(Sha.pp),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
                singleLine = false,
                maxLines = 5
            )
        }
        // Payment codes skip the address checks: a "PM" value counts as a payment code even when
        // it was not recognised as a PayNym. For other input, a chain refused for scanning takes
        // precedence over the format problem.
        val formatIssue: String? = if (isPayNym || qbUri.startsWith("PM")) null else {
            if (ChainTags.refusedForScan(addr)) {
                stringResource(R.string.chain_refuse_scan)
            } else AddressCheck.problem(addr)
        }
        // Only one status line is shown, in this order: PayNym, format problem, unrecognised "PM"
        // code, valid address. A "PM" value always reaches the third branch when it is not a
        // PayNym, because formatIssue is null for it.
        if (isPayNym) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                LockGlyph(Sha.pp, size = 10.dp)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.wallet_send_paying_named,
                        destNym ?: PaynymName.cosmic(qbUri)),
                    color = Sha.pp, style = Sha.mono(10f))
            }
            // The notify note is shown only for a payment code not yet notified.
            if (!PaymentCode.hasNotified(ctx, qbUri)) {
                Text(stringResource(R.string.wallet_send_notify_note),
                    color = Sha.ppDim, style = Sha.mono(9f))
            }
        } else if (formatIssue != null) {
            Text(formatIssue, color = Sha.danger, style = Sha.mono(10f))
        } else if (qbUri.startsWith("PM")) {
            Text(stringResource(R.string.wiz_bad_paynym),
                color = Sha.danger, style = Sha.mono(10f))
        } else if (valid) {
            // The tick shows qbUri grouped, not the raw text typed into the field.
            Text("✓ ${AddressCheck.grouped(qbUri)}", color = Sha.pp, style = Sha.mono(11f))
            destNym?.let { Text("◈ $it", color = Sha.pp, style = Sha.mono(11f)) }
            if (isOwn) Text(stringResource(R.string.wiz_own_address),
                color = Sha.pp, style = Sha.mono(9f))
        }
        // Caller content goes between the status line and the available card. By default nothing
        // is drawn.
        footer()
        Column(Modifier.card(Sha.pp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.wiz_available), color = Sha.ppDim, style = Sha.mono(9f), letterSpacing = 1.sp)
            Text(fmt(sendable) + " sats", color = Sha.pp, style = Sha.mono(18f, FontWeight.ExtraBold))
            // The fiat line is omitted whenever fiatLabel returns null.
            BtcPrice.fiatLabel(sendable, btcPrice)?.let {
                Text(it, color = Sha.ppDim, style = Sha.mono(10f))
            }
            // A fixed source wallet replaces the coin-selection note, so at most one of the two is
            // shown.
            if (fixedWallet != null) {
                Text(stringResource(R.string.wiz_from_fixed, fixedWallet.label),
                    color = Sha.pp, style = Sha.mono(9f))
            } else if (selectedCoins.isNotEmpty()) {
                val n = selectedCoins.size
                Text(stringResource(R.string.send_coins_selected, n, 1),
                    color = Sha.pp, style = Sha.mono(9f))
            }
            // Shown while coin discovery is still running.
            if (!coinsLoaded) {
                Text(stringResource(R.string.wiz_loading_coins),
                    color = Sha.ppDim, style = Sha.mono(9f))
            }
        }
    }
}
