/*
 * Helpers for the send wizard's review summary: a bordered card modifier, the sentence naming
 * where funds come from, a thin divider, and an action that exports a PSBT. fromLine takes a name
 * either from ppBrand or from the wallet behind the plan. It then picks a string resource by
 * whether a block count is given and whether the whole balance is sent. exportPsbtAction builds
 * the PSBT from the fields of Reviewed and passes it on as base64.
 */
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
    // The inner return leaves fromLine directly with the branded sentence; only a null from
    // ppBrand falls through to "…", skipping block-count wording entirely.
    if (brandName) return ppBrand(wallets, plan, BackupEngine.loadedName(), forBackup = brandBackup, quiet = true)?.let {
        return if (sendMax) stringResource(R.string.wiz_from_max, it) else stringResource(R.string.wiz_from, it)
    } ?: "…"
    // For Coins the first coin's wallet names the source, so coins must be non-empty or first()
    // throws.
    val name =
        when (plan) {
            is SendMath.Plan.Single -> wallets[plan.walletId]?.name ?: "…"
            is SendMath.Plan.Coins -> wallets[plan.coins.first().walletId]?.name ?: "…"
            SendMath.Plan.None -> "—"
        }
    // Block count wins over sendMax: non-null blocks always use a "behind" resource, with sendMax
    // only choosing between its two variants.
    return when {
        blocks != null && !sendMax -> stringResource(R.string.wiz_from_behind,
            name, PaynymText.approxBlocks(blocks))
        blocks != null -> stringResource(R.string.wiz_from_behind_max, name, PaynymText.approxBlocks(blocks))
        sendMax -> stringResource(R.string.wiz_from_max, name)
        else -> stringResource(R.string.wiz_from, name)
    }
}
@Composable
private fun divider() = Box(
    Modifier.fillMaxWidth().height(1.dp).background(Sha.pp.copy(alpha = 0.1f)))

/** Builds a PSBT for the reviewed payment and hands it to the export callback;
 *  does nothing if it cannot be built. */
private fun exportPsbtAction(onPsbtExport: (String) -> Unit, rev: Reviewed) {
    // Any exception from buildPsbt makes the function return silently, so onPsbtExport is only
    // called with a fully built PSBT.
    val tx = runCatching {
        TwoPhase.buildPsbt(rev.plan, rev.preview, rev.rate, rev.payTo,
            rev.amount, rev.sendMax)
    }.getOrElse { return }
    onPsbtExport(tx.base64)
}
