package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.PrivacyScore
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import java.util.Locale

/** Review step: summary of the planned payment before it is confirmed. */
@Composable
private fun StepReview(
    reviewed: Reviewed?,
    building: Boolean,
    error: String?,
    toLabel: String?,
    isPaymentCode: Boolean,
    address: String,
    context: Context,
    sendMax: Boolean,
    amountSats: Long,
    maxSats: Long,
    btcPrice: Double?,
    plan: SendMath.Plan,
    wallets: Map<String, VanityWallet>,
    coins: List<SendMath.Coin>,
    utxos: List<UtxoInfo>,
    index: Int,
    value: Long,
    showBrand: Boolean,
    blocks: Long?,
    reading: PrivacyScore.Reading?,
    canApply: (List<String>) -> Boolean,
    onApply: (List<String>) -> Unit,
    onPsbtExport: (psbt: String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            stringResource(R.string.wiz_review_title),
            color = Sha.pp, letterSpacing = 1.sp, style = Sha.mono(11f),
        )
        if (building) {
            Text("\u29d7 " + stringResource(R.string.wiz_building), color = Sha.ppDim, style = Sha.mono(10f))
        }
        error?.let {
            Text(it, color = Sha.danger, style = Sha.mono(11f))
        }
        Column(
            Modifier.card(Sha.pp, 0.4f, 14),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            toLabel?.let { reviewRow(stringResource(R.string.wiz_r_to), it, color = Sha.pp) }
            // When a contact label fills the "to" row, this address row is left unlabelled.
            reviewRow(
                if (toLabel == null) stringResource(R.string.wiz_r_to) else "",
                if (isPaymentCode) short(address) else AddressCheck.grouped(address),
                10f, Sha.pp,
            )
            if (isPaymentCode) {
                reviewed?.let {
                    reviewRow("", AddressCheck.grouped(it.payTo), 9f, Sha.ppDim)
                }
                // Estimated cost of the notification transaction for an unknown payment code.
                val notifyCost = (blocks ?: 1L) * 300L + 600L
                // With blocks null the estimate is 1 * 300 + 600 = 900 sats; with blocks = 4 it is
                // 1,800 sats.
                Text(
                    if (PaymentCode.hasNotified(context, address)) stringResource(R.string.wiz_paynym_known)
                    else stringResource(R.string.wiz_paynym_notify, fmt(notifyCost)),
                    color = Sha.pp, style = Sha.mono(9f),
                )
            }
            divider()
            val amount = when {
                // A finished review takes precedence over the live inputs; for send-max the
                // recipient amount comes from the preview, since the requested amount is not what
                // the recipient gets.
                reviewed != null -> if (reviewed.sendMax) reviewed.preview.recipientSats else reviewed.amount
                sendMax -> maxSats
                else -> amountSats
            }
            reviewRow(stringResource(R.string.wiz_r_amount), fmt(amount) + " sats", 15f, Sha.pp)
            reviewRow(
                "",
                SendMath.format(amount, SendMath.Unit.BTC) + " BTC" +
                    (BtcPrice.fiatLabel(amount, btcPrice)?.let { " \u00b7 $it" } ?: ""),
                10f, Sha.ppDim,
            )
            reviewRow(
                stringResource(R.string.wiz_r_from),
                fromLine(plan, wallets, showBrand, true, blocks, amountSats, sendMax),
                11f, Sha.pp,
            )
            reviewed?.let {
                reviewRow("", stringResource(R.string.wiz_r_inputs, it.preview.inputKeys.size), 9f, Sha.ppDim)
            }
            if (reviewed != null) {
                val feeSats = reviewed.preview.feeSats
                // The zero check keeps a zero amount from dividing by zero. Example: 2,000 sats
                // fee on 100,000 sats gives 2.0%.
                val feePct = if (amount > 0L) feeSats.toDouble() / amount * 100 else 0.0
                // Either a rate above 100 or a fee above 5,000,000 sats turns the fee red, but
                // only the rate condition shows the written warning below.
                val highFee = reviewed.rate > 100L || feeSats > 5_000_000L
                reviewRow(
                    stringResource(R.string.wiz_r_fee), fmt(feeSats) + " sats",
                    color = if (highFee) Sha.danger else Sha.pp,
                )
                // Shares under 0.1% get two decimals so they don't round to "0.0" (0.05 shows as
                // "0.05", 2.34 as "2.3"); Locale.US keeps a dot as the decimal mark.
                reviewRow(
                    "",
                    stringResource(
                        R.string.wiz_r_fee_detail,
                        fmt(reviewed.rate),
                        String.format(Locale.US, if (feePct < 0.1) "%.2f" else "%.1f", feePct),
                    ),
                    9f,
                    if (feePct >= 10.0) Sha.pp else Sha.ppDim,
                )
                if (reviewed.rate > 100L) {
                    Text(
                        stringResource(R.string.wallet_send_confirm_high_fee),
                        color = Sha.danger, style = Sha.mono(10f),
                    )
                }
                divider()
                // Saturates instead of overflowing.
                val total = runCatching { Math.addExact(amount, feeSats) }.getOrDefault(Long.MAX_VALUE)
                reviewRow(stringResource(R.string.wiz_r_total), fmt(total) + " sats", 15f, Sha.pp)
                BtcPrice.fiatLabel(total, btcPrice)?.let { reviewRow("", it, 10f, Sha.ppDim) }
                // Uses the same 10% threshold that highlights the fee detail line above.
                if (feePct >= 10.0) {
                    Text(
                        stringResource(R.string.wiz_fee_share_warning, String.format(Locale.US, "%.0f", feePct)),
                        color = Sha.pp, style = Sha.mono(9f),
                    )
                }
            }
        }
        // A Coins plan takes its wallet from the first coin, so an empty coin list would throw
        // here; the frozen and immature notes below cover only that one wallet.
        val walletId = when (plan) {
            is SendMath.Plan.Single -> plan.walletId
            is SendMath.Plan.Coins -> plan.coins.first().walletId
            SendMath.Plan.None -> null
        }
        val frozenSats = utxos.filter { it.walletId == walletId && it.frozen }.sumOf { it.valueSats }
        if (frozenSats > 0L) {
            Text(stringResource(R.string.wiz_note_frozen, fmt(frozenSats)), color = Sha.pp, style = Sha.mono(9f))
        }
        // Frozen coins are left out so a coin that is both frozen and immature is counted only in
        // the frozen note.
        val immatureSats = utxos.filter { it.walletId == walletId && it.immature && !it.frozen }
            .sumOf { it.valueSats }
        if (immatureSats > 0L) {
            Text(
                stringResource(R.string.wallets_immature_line, fmt(immatureSats)),
                color = Sha.pp, style = Sha.mono(9f),
            )
        }
        reading?.let { SendPrivacyCard(it, canApply, onApply) }
        Text(stringResource(R.string.wiz_irreversible), color = Sha.ppDim, style = Sha.mono(9f))
        // PSBT export is offered only after a review, for a single-wallet plan, and never for a
        // payment code.
        if (reviewed != null && reviewed.plan is SendMath.Plan.Single && !isPaymentCode) {
            Text(
                stringResource(R.string.wiz_export_psbt),
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Sha.pp.copy(alpha = 0.6f), Sha.shape)
                    .clickableNoRipple { exportPsbtAction(onPsbtExport, reviewed) }
                    .padding(vertical = 10.dp),
                color = Sha.pp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
                style = Sha.mono(11f),
            )
        }
    }
}

/** Bordered panel used for the review summary. */
private fun Modifier.card(accent: Color, alpha: Float, pad: Int) = this
    .fillMaxWidth()
    .border(1.dp, accent.copy(alpha = alpha), Sha.shape)
    .background(Sha.panel(0.05f), Sha.shape)
    .padding(pad.dp)

/** Text describing where the payment is sent from. */
@Composable
private fun fromLine(
    plan: SendMath.Plan, wallets: Map<String, VanityWallet>,
    brandName: Boolean, brandBackup: Boolean,
    blocks: Long?, amount: Long, sendMax: Boolean,
): String {
    // The inner return leaves fromLine with the branded text; if no brand name is available the
    // result is "…". This branch ignores blocks and never reaches the plain wallet name.
    if (brandName) return ppBrand(wallets, plan, BackupEngine.loadedName(), forBackup = brandBackup, quiet = true)?.let {
        return if (sendMax) stringResource(R.string.wiz_from_max, it) else stringResource(R.string.wiz_from, it)
    } ?: "…"
    val name =
        when (plan) {
            is SendMath.Plan.Single -> wallets[plan.walletId]?.name ?: "…"
            is SendMath.Plan.Coins -> wallets[plan.coins.first().walletId]?.name ?: "…"
            SendMath.Plan.None -> "—"
        }
    // Sync lag is checked before send-max, so the first two branches cover both send-max cases
    // while blocks is known.
    return when {
        blocks != null && !sendMax -> stringResource(R.string.wiz_from_behind,
            name, PaynymText.approxBlocks(blocks))
        blocks != null -> stringResource(R.string.wiz_from_behind_max, name, PaynymText.approxBlocks(blocks))
        sendMax -> stringResource(R.string.wiz_from_max, name)
        else -> stringResource(R.string.wiz_from, name)
    }
}

/** Builds a PSBT for the reviewed payment and hands it to the export callback;
 *  does nothing if it cannot be built. */
private fun exportPsbtAction(onPsbtExport: (String) -> Unit, rev: Reviewed) {
    // Any failure while building returns without calling the callback, so the user gets no export
    // and no error.
    val tx = runCatching {
        TwoPhase.buildPsbt(rev.plan, rev.preview, rev.rate, rev.payTo,
            rev.amount, rev.sendMax)
    }.getOrElse { return }
    onPsbtExport(tx.base64)
}

@Composable
private fun divider() = Box(
    Modifier.fillMaxWidth().height(1.dp).background(Sha.pp.copy(alpha = 0.1f)))
