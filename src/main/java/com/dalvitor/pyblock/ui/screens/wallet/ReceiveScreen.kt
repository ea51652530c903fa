/*
 * Lays out a scrolling receive page. It has a title row with a close mark, then, for the selected
 * wallet, its label, a QR code with the bitcoin: scheme, the grouped address and a copy button.
 * Last comes the device's PayNym payment code with its own copy button. The selection is an index
 * kept with rememberSaveable, so it survives configuration changes, and it is clamped against the
 * current list on each composition. The copied flag only changes the copy button's text, and it is
 * reset when the user steps to another wallet.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Receive: the address of one wallet as a QR code and text with a copy button; with several
 * wallets, "another" steps to the next one. Below it, the PayNym payment code for payers who
 * prefer a fresh address on every payment.
 */
@Composable
fun ReceiveScreen(model: WalletViewModel, wallets: List<VanityWallet>, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var index by rememberSaveable { mutableStateOf(0) }
    var copied by remember { mutableStateOf(false) }
    // The code is read once, because remember has no key here. An empty result hides the whole
    // PayNym section below.
    val code = remember { PaymentCode.myCode(ctx) }
    // A wallet removed meanwhile shifts the index back into range.
    val wallet = wallets.getOrNull(index.coerceAtMost(wallets.lastIndex))

    Column(
        Modifier.fillMaxSize().background(Sha.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ShaScreenTitle(stringResource(R.string.wallet_receive_title), Modifier.weight(1f))
            Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() })
        }
        // wallet is null only when the list is empty. In that case lastIndex is -1, the index is
        // coerced to -1, and getOrNull returns null. For example, with index 2 and a list shrunk
        // to two wallets, the index coerces to 1 and the last wallet is shown.
        if (wallet == null) {
            Text(stringResource(R.string.wallet_receive_empty), color = Sha.ppDim, style = Sha.mono(11f),
                textAlign = TextAlign.Center)
        } else {
            sectionLabel(stringResource(R.string.wallet_receivepane_header))
            Text(wallet.label.ifEmpty { stringResource(R.string.wallet_default_label) }.uppercase(),
                color = Sha.pp, letterSpacing = 1.sp, style = Sha.mono(13f))
            // The QR content puts the bitcoin: scheme before the address, while the copy button
            // below copies the bare address.
            QrCode("bitcoin:${wallet.address}", 220.dp)
            Text(AddressCheck.grouped(wallet.address), color = Sha.pp, style = Sha.mono(12f),
                textAlign = TextAlign.Center)
            sheetBtn(
                stringResource(if (copied) R.string.wiz_copied else R.string.wallet_receivepane_copy_address),
                Sha.pp, filled = true,
            ) {
                Haptics.tap()
                clipboard.setText(AnnotatedString(wallet.address))
                // copied is not reset after any delay. It stays true until "another" is tapped or
                // the screen leaves composition.
                copied = true
            }
            if (wallets.size > 1) {
                Text(stringResource(R.string.wallet_receive_pick_another), color = Sha.pp, style = Sha.mono(11f),
                    modifier = Modifier.clickableNoRipple {
                        Haptics.select()
                        copied = false
                        // The next index is computed from the wallet actually shown, not from
                        // index, so a clamped index steps on correctly. For example, with three
                        // wallets and the one at position 2 shown, (2 + 1) % 3 wraps to 0.
                        index = (wallets.indexOf(wallet) + 1) % wallets.size
                    }.padding(vertical = 6.dp))
            }
            Text(stringResource(R.string.wallet_receive_private_hint), color = Sha.ppDim, style = Sha.mono(9f),
                textAlign = TextAlign.Center)
        }
        // This section does not depend on wallet, so it also shows when there are no wallets.
        if (code.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            sectionLabel(stringResource(R.string.wallet_receive_your_paynym))
            Text(code, color = Sha.pp, style = Sha.mono(10f), textAlign = TextAlign.Center)
            sheetBtn(stringResource(R.string.wallet_receive_copy_paynym), Sha.pp) {
                Haptics.tap()
                clipboard.setText(AnnotatedString(code))
            }
            Text(stringResource(R.string.wallet_receive_bip47_hint), color = Sha.ppDim, style = Sha.mono(9f),
                textAlign = TextAlign.Center)
        }
    }
}
