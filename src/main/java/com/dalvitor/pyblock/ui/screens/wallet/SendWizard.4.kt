package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.util.PaymentUri
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/** Runs [onClick] with a haptic tap, but only while nothing is in progress. */
private fun tapIfIdle(onClick: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) {
        Haptics.tap()
        onClick()
    }
}

/** True when every key names a known coin and spending exactly those coins does not overspend. */
private fun keysMatch(
    coins: List<SendMath.Coin>,
    target: Long?,
    feeRate: Long,
    option: MutableState<Boolean>,
    keys: List<String>,
): Boolean {
    val chosen = coins.filter { keys.contains(it.key) }
    // A key with no matching coin, or a repeated key, makes the sizes differ and fails the check;
    // a null target always fails.
    return chosen.size == keys.size && target != null &&
        !SendMath.overspend(SendMath.Plan.Coins(chosen), feeRate, option.value, target)
}

private fun submitIfConfirmed(canSubmit: Boolean, submit: () -> Unit) {
    if (canSubmit) {
        submit()
    }
}

/**
 * The shape check runs first, and the text counts only if it also decodes.
 */
private fun isPaymentCode(t: String): Boolean =
    PaymentCode.looksLikePaymentCode(t) && PaymentCode.decode(t) != null

/**
 * A wallet id missing from byId sizes the input as uncompressed.
 */
private fun UtxoInfo.toCoin(byId: Map<String, VanityWallet>): SendMath.Coin =
    SendMath.Coin(key, walletId, valueSats, SendMath.inputVb(byId[walletId]?.compressed ?: false))

/** Fills the form from scanned or pasted text: a payment URI sets address, label and amount. */
private fun accept(
    raw: String,
    unit: SendMath.Unit,
    setTo: (String) -> Unit,
    setPicked: (Pair<String, String>?) -> Unit,
    setAmount: (String) -> Unit,
) {
    val s = raw.trim()
    val request = PaymentUri.parse(s)
    // A refused request keeps the trimmed text as typed, unnormalized, and its label and amount
    // are ignored.
    if (request != null && request.scanDecision() == ChainTags.Decision.REFUSE) {
        setTo(s)
        setPicked(null)
        return
    }
    if (request != null) {
        val address = AddressCheck.normalize(request.address)
        setTo(address)
        setPicked(request.label?.takeIf { !it.isBlank() }?.let { address to it })
        // Only a positive amount replaces the current field; a missing, zero or negative amount
        // leaves it as it was.
        request.amountSats?.let { amount ->
            amount.takeIf { it > 0L }?.let { setAmount(SendMath.format(it, unit)) }
        }
    } else {
        // Plain text with no payment URI is normalized the same way as a URI address.
        setTo(AddressCheck.normalize(s))
        setPicked(null)
    }
}

private fun fmt(v: Long): String = "%,d".format(v)

/**
 * A 30-character string becomes 12 + "…" + 6 = 19 characters; 22 or fewer are kept whole.
 */
private fun short_(s: String): String =
    if (s.length > 22) s.take(12) + "\u2026" + s.takeLast(6) else s

@Composable
private fun linkButton(text: String, onClick: () -> Unit) {
    val style = Sha.mono(11f)
    val pp = Sha.pp
    Text(
        text,
        modifier = Modifier.clickableNoRipple {
            Haptics.tap()
            onClick()
        },
        color = pp,
        style = style,
    )
}

@Composable
private fun label(text: String) {
    val style = Sha.mono(10f)
    Text(text, color = Sha.ppDim, letterSpacing = 2.sp, style = style)
}

/**
 * The colour tints the border only at alpha 0.5 or above; below that the neutral line is used.
 */
private fun Modifier.card(c: Color, alpha: Float = 0.25f, pad: Int = 12): Modifier =
    fillMaxWidth()
        .background(Sha.ink, Sha.shape)
        .border(1.dp, if (alpha >= 0.5f) c.copy(alpha = alpha) else Sha.line, Sha.shape)
        .padding(pad.dp)
