package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Intent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.mesh.MeshSendStatus
import com.dalvitor.pyblock.ui.sha.Sha

// Result screen after a send: outcome, mempool check, txid copy and saving the recipient.
@Composable
private fun SendResultScreen(outcome: SendOutcome, fiatRate: Double?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    var saveSheetOpen by remember { mutableStateOf(false) }
    // Becomes true once the recipient was saved as a contact.
    var saved by remember { mutableStateOf(false) }
    var contactName by remember { mutableStateOf("") }

    // Mempool check state.
    // 0 = checking · 1 = seen · 2 = not seen
    var verifyState by remember { mutableStateOf(0) }
    // A payment code recipient gets payment-code wording on the save CTA.
    val isPayCode = isPaymentCode(outcome.contactValue)
    // Recomputed when [saved] flips, so the CTA swaps right after saving.
    val isAlreadySaved = remember(saved) {
        Contacts.contactFor(ctx, outcome.contactValue) != null
    }
    // Prefer the stored contact name over outcome.name; without either, the short
    // recipient form is shown.
    val storedLabel = remember(saved) { Contacts.nameFor(ctx, outcome.contactValue) }
    val label = storedLabel ?: outcome.name

    // Mempool check for a confirmed broadcast: up to 8 rounds over the watched
    // addresses, 4 s apart. Seen → 1, never seen → 2.
    val probe = outcome.txid
    if (probe != null && !outcome.uncertain) {
        // Keyed on the txid, so recomposition does not restart the polling. Leaving the
        // composition cancels it mid-delay.
        LaunchedEffect(probe) {
            repeat(8) {
                // Each round asks every watched address in turn and stops at the first one whose
                // mempool holds the txid. A failed request counts as not seen for that address, so
                // a network error never ends the check early.
                val seen = outcome.watch.any { watch ->
                    runCatching {
                        ApiClient.api.walletMempool(watch).txs.any { it.txid == outcome.txid }
                    }.getOrDefault(false)
                }
                if (seen) {
                    verifyState = 1
                    return@LaunchedEffect
                }
                // The delay also follows the last round, so "not seen" shows about 8 × 4 s = 32 s
                // after the check starts, plus request time. With an empty watch list every round
                // is false, and the result is the same.
                kotlinx.coroutines.delay(4_000)
            }
            // Reached only after all 8 rounds missed. When the txid is found, the early return
            // leaves this state at 1.
            verifyState = 2
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A confirmed send gets the check-mark animation. An uncertain one gets the warning card
        // instead, and no mempool check runs for it.
        if (!outcome.uncertain) {
            // single-shot pop: the ✓ bursts in, a ring pulse
            // radiates outward once. Nothing loops.
            var popped by remember { mutableStateOf(false) }
            // This spring has a damping ratio below 1, so the scale overshoots 1 before it
            // settles. That gives the bounce on the check mark.
            val popScale by animateFloatAsState(
                if (popped) 1f else 0.3f, spring(0.55f, 300f), label = "pop")
            val popAlpha by animateFloatAsState(
                if (popped) 1f else 0f, tween(300), label = "popa")
            // Starts 50 ms after the pop and runs 550 ms, so the ring spreads while the check mark
            // settles.
            val ring by animateFloatAsState(
                if (popped) 1f else 0f, tween(550, 50), label = "ring")
            // Runs once on first composition. Flipping [popped] starts all three animations, and
            // the haptic and sound play once.
            LaunchedEffect(Unit) {
                popped = true
                Haptics.success()
                Sfx.success()
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.Center) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .graphicsLayer {
                                // The ring grows from 0.4× to 6.0× of its 30 dp box, about 12 dp
                                // to 180 dp. Its alpha falls from 0.9 to 0 as it grows.
                                val s = 0.4f + ring * 5.6f
                                scaleX = s; scaleY = s; alpha = (1f - ring) * 0.9f
                            }
                            .border(1.5.dp, Sha.ok, CircleShape),
                    )
                    Text(
                        "✓",
                        Modifier.graphicsLayer {
                            scaleX = popScale; scaleY = popScale; alpha = popAlpha
                        },
                        color = Sha.ok,
                        style = Sha.mono(28f, FontWeight.ExtraBold),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    stringResource(R.string.wiz_sent),
                    color = Sha.ok,
                    style = Sha.mono(20f, FontWeight.ExtraBold),
                    letterSpacing = 2.sp,
                )
            }
        } else {
            // Uncertain: warn block.
            LaunchedEffect(Unit) { Haptics.warning() }
            Column(
                card(Modifier, Sha.pp, 0.5f, 14),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⧗", color = Sha.pp, style = Sha.mono(26f, FontWeight.ExtraBold))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.wiz_uncertain_title),
                        color = Sha.warn, style = Sha.mono(16f, FontWeight.ExtraBold), letterSpacing = 1.sp)
                }
                Text(stringResource(R.string.wiz_uncertain_body), color = Sha.fg, style = Sha.mono(11f))
            }
            // A mesh send with a txid shows its relay status here.
            if (outcome.mesh && outcome.txid != null) {
                MeshSendStatus(outcome.txid)
            }
        }

        // Amount + recipient.
        Column(
            card(Modifier, Sha.pp, 0.3f, 14),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Uses the minus sign character, not a hyphen.
            Text(
                "−${fmt(outcome.sats)} sats",
                color = Sha.pp,
                style = Sha.mono(26f, FontWeight.ExtraBold),
                maxLines = 1,
            )
            Text(
                buildString {
                    append(SendMath.format(outcome.sats, SendMath.Unit.BTC)); append(" BTC")
                    // The fiat part is added only when a label comes back, so a missing rate
                    // leaves just the BTC figure.
                    BtcPrice.fiatLabel(outcome.sats, fiatRate)?.let { append(" · ").append(it) }
                },
                color = Sha.ppDim,
                style = Sha.mono(11f),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.wiz_to), color = Sha.ppDim, style = Sha.mono(10f))
                Spacer(Modifier.width(6.dp))
                // When neither a stored name nor outcome.name exists, the shortened recipient is
                // shown.
                Text(label ?: short(outcome.recipient), color = Sha.hero, style = Sha.mono(12f), maxLines = 1)
            }
        }

        // txid with copy.
        outcome.txid?.let { txid ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Sha.ink, Sha.shape)
                    .border(1.dp, Sha.line, Sha.shape)
                    .clickableNoRipple {
                        // [copied] is never reset, so the label stays on "copied" for the rest of
                        // this screen.
                        clipboard.setText(AnnotatedString(txid))
                        copied = true
                    }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Text("txid", color = Sha.faint, style = Sha.mono(9f),
                        letterSpacing = 1.sp, modifier = Modifier.weight(1f))
                    Text(stringResource(if (copied) R.string.wiz_copied else R.string.wiz_copy),
                        color = if (copied) Sha.ok else Sha.pp,
                        style = Sha.mono(9f))
                }
                Text(txid, color = Sha.pp, style = Sha.mono(11f))
            }
            // Mempool check result, then a link to a block explorer.
            if (!outcome.uncertain) {
                // Any state other than 0 or 1 reads as not seen. The smaller text size matches
                // that case only.
                val (vText, vColor, vSize) = when (verifyState) {
                    0 -> Triple(R.string.wallets_verify_checking, Sha.pp, 11f)
                    1 -> Triple(R.string.wallets_verify_seen, Sha.ok, 11f)
                    else -> Triple(R.string.wallets_verify_not_seen, Sha.danger, 10f)
                }
                Text(stringResource(vText), color = vColor, style = Sha.mono(vSize))
                Text(
                    stringResource(R.string.wiz_view_explorer),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Sha.pp.copy(alpha = 0.5f), Sha.shape)
                        .clickableNoRipple {
                            // startActivity throws when no app can open the link. The error is
                            // dropped, so the tap does nothing in that case.
                            runCatching {
                                ctx.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        android.net.Uri.parse("https://mempool.space/tx/$txid"),
                                    ),
                                )
                            }
                        }
                        .padding(vertical = 10.dp),
                    color = Sha.pp,
                    style = Sha.mono(11f),
                    textAlign = TextAlign.Center,
                    letterSpacing = 1.sp,
                )
            }
        }

        // Save the recipient as a contact, unless it already is one.
        if (outcome.contactValue.isNotEmpty() && (!isAlreadySaved || saved)) {
            // The outer check also lets this block through when [saved] is true. Saving flips
            // isAlreadySaved to true, and without that check the confirmation would vanish right
            // after saving.
            if (saved) {
                Text(stringResource(R.string.wiz_saved_contact),
                    color = Sha.ok, style = Sha.mono(11f))
            } else if (saveSheetOpen) {
                // Name field with Save / Cancel.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(
                            if (isPayCode) R.string.wiz_save_paynym
                            else R.string.wiz_save_recipient
                        ),
                        color = Sha.ppDim,
                        style = Sha.mono(10f),
                        letterSpacing = 1.sp,
                    )
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .border(1.dp, Sha.pp.copy(alpha = 0.4f), Sha.shape)
                            .padding(10.dp),
                    ) {
                        // The placeholder is drawn under the field in the same Box and shows only
                        // while the name is empty.
                        if (contactName.isEmpty()) {
                            Text(stringResource(R.string.book_name_field),
                                color = Sha.ppDim, style = Sha.mono(13f))
                        }
                        BasicTextField(
                            contactName,
                            { contactName = it },
                            Modifier.fillMaxWidth(),
                            textStyle = Sha.mono(13f).copy(color = Sha.pp),
                            singleLine = true,
                            cursorBrush = SolidColor(Sha.pp),
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        sheetBtn(
                            stringResource(R.string.sw_save),
                            Sha.pp,
                            Modifier.weight(1f),
                            true,
                        ) {
                            // The name is trimmed before saving. Setting [saved] recomputes
                            // isAlreadySaved and the stored label, so the recipient line shows the
                            // new name.
                            Contacts.upsert(ctx, contactName.trim(), outcome.contactValue)
                            saved = true
                            saveSheetOpen = false
                        }
                        // Cancel closes the sheet without writing a contact, and [saved] stays
                        // false.
                        sheetBtn(
                            stringResource(R.string.wallet_cancel),
                            Sha.ppDim,
                            Modifier.weight(1f),
                        ) { saveSheetOpen = false }
                    }
                }
            } else {
                // Opens the sheet prefilled with outcome.name.
                Text(
                    stringResource(
                        if (isPayCode) R.string.wiz_save_paynym_cta
                        else R.string.wiz_save_recipient_cta
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Sha.pp, Sha.shape)
                        .clickableNoRipple {
                            Haptics.tap()
                            // Reopening the sheet always resets the field to outcome.name, or to
                            // empty when there is none. A name typed before Cancel is lost.
                            contactName = outcome.name ?: ""
                            saveSheetOpen = true
                        }
                        .padding(vertical = 11.dp),
                    color = Sha.pp,
                    style = Sha.mono(12f, FontWeight.ExtraBold),
                    textAlign = TextAlign.Center,
                    letterSpacing = 1.sp,
                )
            }
        }

        Text(
            stringResource(R.string.wiz_close),
            modifier = Modifier
                .fillMaxWidth()
                .background(Sha.pp, Sha.shape)
                .clickableNoRipple { Haptics.tap(); onClose() }
                .padding(vertical = 14.dp),
            color = Sha.bg,
            style = Sha.mono(15f, FontWeight.ExtraBold),
            textAlign = TextAlign.Center,
            letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(12.dp))
    }
}
