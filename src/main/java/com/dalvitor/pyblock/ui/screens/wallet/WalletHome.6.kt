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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.PaynymName
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.Identicon
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.screens.chat.PaynymContactsDialog
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
fun YourPaynymScreen(onClose: () -> Unit, onIdentity: () -> Unit) {
    val ctx = LocalContext.current
    val clip = androidx.compose.ui.platform.LocalClipboardManager.current
    // remember has no key, so the code is read once when the screen enters composition and
    // recomposition never reloads it.
    val code = remember { PaymentCode.myCode(ctx) }
    var showContacts by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // Routed screen: fills the whole area on the theme background.
    Box(Modifier.fillMaxSize().background(Sha.bg)) {
        // verticalScroll comes before padding, so the 12 dp top and 24 dp bottom space sits inside
        // the scrolled content and scrolls with it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 12.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Top row: close ✕ on the left, help and the Contacts
            // shortcut on the right.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // clickableNoRipple comes before padding, so the 8 dp padding is part of the tap
                // target.
                Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() }.padding(8.dp))
                // The weighted spacer takes the leftover width, pushing help and Contacts to the
                // right edge even though the row is arranged from the start.
                Spacer(Modifier.weight(1f))
                // Help: explains what a PayNym is and how to send to one.
                Text("ⓘ", color = Sha.pp, style = Sha.mono(18f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); showHelp = true }.padding(8.dp))
                Text(stringResource(R.string.pnym_contacts), color = Sha.pp,
                    style = Sha.mono(12f),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); showContacts = true }.padding(8.dp))
            }
            ShaScreenTitle(stringResource(R.string.pnym_your_paynym_title), color = Sha.pp)
            Spacer(Modifier.height(14.dp))

            // On an empty code only this warning is added; the identicon, name, QR, text and copy
            // button below still render from the same empty string.
            if (code.isEmpty()) {
                Text(stringResource(R.string.pnym_unavailable_title), color = Sha.danger, style = Sha.mono(12f))
                Text(stringResource(R.string.pnym_unavailable_body),
                    color = Sha.pp, style = Sha.mono(9f), textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
            }

            Identicon(code, sizeDp = 56)
            Spacer(Modifier.height(14.dp))
            Text(PaynymName.cosmic(code), color = Sha.pp, style = Sha.mono(15f), letterSpacing = 1.sp)
            Spacer(Modifier.height(14.dp))
            QrCode(code, 220.dp)
            Spacer(Modifier.height(14.dp))
            Text(code, color = Sha.pp, style = Sha.mono(11f), textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(14.dp))
            Text(stringResource(R.string.pnym_share_hint),
                color = Sha.ppDim, style = Sha.mono(9f), textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(14.dp))
            // Order matters: the 40 dp side inset is applied outside the border, and the click
            // area covers the bordered box including its 10 dp vertical padding.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp)
                    .border(1.dp, Sha.pp)
                    .clickableNoRipple { Haptics.tap(); clip.setText(AnnotatedString(code)) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CopyGlyph(tint = Sha.pp, size = 12.dp)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.pnym_copy_code), color = Sha.pp, style = Sha.mono(12f))
            }

            // Further wallet options, under the Paynym:
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 24.dp)) {
                ToolRow("◈", stringResource(R.string.pnym_id_title), onClick = onIdentity)
            }
        }
    }

    // The dialogs are composed after the Box, outside the scrolling column, so they draw over the
    // screen; each flag is cleared only by its dialog's dismiss.
    if (showContacts) {
        PaynymContactsDialog(onDismiss = { showContacts = false })
    }
    if (showHelp) {
        // Each section is built as a title-to-body pair with `to`, and the list order is the order
        // they are passed.
        PaynymHelpDialog(onDismiss = { showHelp = false }, t = PaynymHelpText(
            title = stringResource(R.string.pnym_help_title),
            gotIt = stringResource(R.string.pnym_help_got_it),
            sections = listOf(
                stringResource(R.string.pnym_help_what_title)    to stringResource(R.string.pnym_help_what),
                stringResource(R.string.pnym_help_receive_title) to stringResource(R.string.pnym_help_receive),
                stringResource(R.string.pnym_help_send_title)    to stringResource(R.string.pnym_help_send),
                stringResource(R.string.pnym_help_safe_title)    to stringResource(R.string.pnym_help_safe),
            ),
        ))
    }
}
