package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * The key part of the wallet detail: the address with its copy control, and the private key
 * behind a vault confirmation ([WalletRevealAction]). A revealed key is checked against the
 * address ([verified]), and the window is kept out of screen captures while it shows.
 */
@Composable
internal fun ColumnScope.WalletDetailBody(
    w: VanityWallet, busy: MutableState<Boolean>, verified: MutableState<Boolean?>,
    revealed: MutableState<String?>, copiedAddr: MutableState<Boolean>,
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    sectionLabel(stringResource(R.string.wallets_copy_address))
    Text(AddressCheck.grouped(w.address), color = Sha.pp, style = Sha.mono(12f),
        modifier = androidx.compose.ui.Modifier.clickableNoRipple {
            Haptics.tap()
            clipboard.setText(AnnotatedString(w.address))
            copiedAddr.value = true
        })
    if (copiedAddr.value) Text(stringResource(R.string.wiz_copied), color = Sha.ok, style = Sha.mono(9f))

    val wif = revealed.value
    // The check runs once per revealed key: the key must lead to this wallet's address.
    LaunchedEffect(wif) { verified.value = wif?.let { VanityCrypto.validatedPubkeyHex(it, w.address) != null } }
    if (wif == null) {
        sheetBtn(stringResource(R.string.wallet_detail_reveal_key), Sha.warn, enabled = !busy.value) {
            Haptics.tap()
            WalletRevealAction(scope, busy, ctx, w, revealed)
        }
    } else {
        SecureFlag()
        sectionLabel(stringResource(R.string.wallet_revealkey_title), Sha.warn)
        Text(wif, color = Sha.warn, style = Sha.mono(11f))
        if (verified.value == false) {
            Text(stringResource(R.string.wallets_address_mismatch), color = Sha.danger, style = Sha.mono(9f))
        }
        sheetBtn(stringResource(R.string.wallet_revealkey_copy), Sha.warn) {
            Haptics.tap()
            clipboard.setText(AnnotatedString(wif))
        }
        sheetBtn(stringResource(R.string.ric_hide_keys), Sha.ppDim) { revealed.value = null }
    }
}
