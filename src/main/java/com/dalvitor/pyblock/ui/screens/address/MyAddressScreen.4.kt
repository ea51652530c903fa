package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.shaCard

/** Form for tracking an address, with quick-pick chips for the saved vanity wallets. */
@Composable
private fun AddForm(forEdit: Boolean, onSubmit: (String, String?) -> Unit) {
    val pp = Sha.pp
    val wallets by WalletStore.wallets.collectAsState()
    var address by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    // Recomputed from the current text on every recomposition. It gates both the button's look and
    // whether a tap submits.
    val valid = AddressCheck.isValid(address)
    Column(
        Modifier.fillMaxWidth().shaCard(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The chips and the "or custom" divider appear only when there are saved wallets.
        if (wallets.isNotEmpty()) {
            Text(
                stringResource(R.string.shmt_addr_your_vanity_addresses),
                style = Sha.mono(8f, FontWeight.ExtraBold),
                color = Sha.faint,
                letterSpacing = 1.sp,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip shows as selected only while the typed text equals the wallet address
                // exactly. Picking a chip overwrites both the address and the label.
                for (w in wallets) Chip(w.label.uppercase(), address == w.address) {
                    Haptics.tap()
                    address = w.address
                    label = w.label
                }
            }
            Text(
                stringResource(R.string.shmt_addr_or_custom_address),
                style = Sha.mono(8f),
                color = Sha.faint,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Field(address, { address = it }, stringResource(R.string.shmt_addr_address_placeholder), if (valid) Sha.ok.copy(alpha = .5f) else Sha.line)
        // Chain-aware hint: a chain that refuses this address for scanning
        // takes precedence over any format problem of the address itself.
        val hint = if (ChainTags.refusedForScan(address))
            stringResource(R.string.chain_refuse_scan)
        else AddressCheck.problem(address)
        // When there is no hint and the address is still invalid (for example, while the field is
        // empty), neither line is shown.
        if (hint != null) {
            Text(
                hint,
                style = Sha.mono(7f),
                color = Sha.danger
            )
        } else if (valid) {
            // The grouped form is shown only as a confirmation. The normalized address is what
            // gets submitted.
            Text(
                "✓ " + AddressCheck.grouped(address),
                style = Sha.mono(7f),
                color = Sha.ok
            )
        }
        Field(label, { label = it }, stringResource(R.string.shmt_addr_label_placeholder), Sha.line)
        // forEdit changes only the button text. Submitting works the same either way.
        val addText = stringResource(if (forEdit) R.string.shmt_addr_track_address_cta else R.string.shmt_addr_track)
        Text(
            addText,
            style = Sha.mono(11f, FontWeight.ExtraBold),
            color = if (valid) Sha.bg else Sha.faint,
            letterSpacing = 2.sp,
            textAlign = TextAlign.Center,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .background(if (valid) pp else Color.Transparent, Sha.shape)
                    .border(1.dp, if (valid) pp else Sha.line, Sha.shape)
                    .clickableNoRipple {
                        // Taps on an invalid address are ignored.
                        if (!valid) return@clickableNoRipple
                        Haptics.thock()
                        // The address is normalized before it is handed on, and a blank or
                        // whitespace-only label becomes null instead of an empty string.
                        onSubmit(AddressCheck.normalize(address), label.trim().ifBlank { null })
                        // Both fields are cleared after each submit, so the form starts empty for
                        // the next address.
                        address = ""
                        label = ""
                    }
                    .padding(vertical = 13.dp),
        )
    }
}
