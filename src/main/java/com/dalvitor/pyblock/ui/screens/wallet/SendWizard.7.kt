package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/** Selectable unit tab; the selected tab is drawn on a filled background. */
@Composable
private fun unitTab(text: String, selected: Boolean, onSelect: () -> Unit) {
    // Selected text takes the background colour to contrast with the filled tab.
    Text(
        text,
        modifier = Modifier
            .background(if (selected) Sha.pp else Color.Transparent)
            .clickableNoRipple { Haptics.select(); onSelect() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        style = Sha.mono(11f),
        color = if (selected) Sha.bg else Sha.ppDim,
    )
}

/** Source-wallet label for the plan. A wallet that was not picked by hand is phrased
 *  as chosen automatically. */
@Composable
private fun fromLine(
    plan: SendMath.Plan,
    wallets: Map<String, VanityWallet>,
    manual: Boolean,
    loaded: Boolean,
    fee: Long?,
    balance: Long,
    confirmed: Boolean,
): String = when (plan) {
    is SendMath.Plan.Single -> {
        // A wallet id absent from wallets is shown raw; an empty label falls back to the default
        // label.
        val name = wallets[plan.walletId]?.let { wallet ->
            "${wallet.label.ifEmpty { stringResource(R.string.wallet_default_label) }} · ${short_(wallet.address)}"
        } ?: plan.walletId
        if (manual) name else stringResource(R.string.wiz_from_auto_wallet, name)
    }
    is SendMath.Plan.Coins ->
        stringResource(R.string.send_coins_selected, plan.coins.size, 1)
    // Order matters: a missing fee is reported only after coins load, and pending only once a fee
    // is known.
    SendMath.Plan.None -> when {
        !loaded -> stringResource(R.string.wiz_loading_coins)
        fee == null -> stringResource(R.string.wiz_from_need_fee)
        // A zero balance while confirmed is false shows pending rather than the fallback message.
        balance == 0L && !confirmed -> stringResource(R.string.wiz_from_pending)
        else -> stringResource(R.string.wiz_from_none)
    }
}
