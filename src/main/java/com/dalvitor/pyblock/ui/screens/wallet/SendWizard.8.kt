package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.sha.Sha

// The "from" section of the send wizard: which coins fund the spend, with links to
// go back to automatic selection or to pick the coins by hand.
@Composable
private fun FromCard(
    plan: SendMath.Plan,
    wallets: Map<String, VanityWallet>,
    isEs: Boolean,
    coins: List<SendMath.Coin>,
    exactFee: Boolean,
    fee: Long?,
    feeRate: Long,
    sendMax: Boolean,
    manualCoins: Boolean,
    onAuto: () -> Unit,
    onChooseCoins: () -> Unit,
) {
    Column(
        Modifier.card(Sha.pp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight pushes the link buttons to the right edge of the row.
            Box(Modifier.weight(1f)) {
                label(stringResource(R.string.wiz_from))
            }
            // The link back to automatic selection appears only while coins are picked by hand.
            if (manualCoins) {
                linkButton(stringResource(R.string.wiz_from_auto), onAuto)
                Spacer(Modifier.width(14.dp))
            }
            linkButton(
                stringResource(if (manualCoins) R.string.wallet_send_coins_edit else R.string.wiz_choose_coins),
                onChooseCoins,
            )
        }
        // The line is dimmed while no source is chosen.
        Text(
            fromLine(plan, wallets, isEs, exactFee, fee, feeRate, sendMax),
            color = if (plan == SendMath.Plan.None) Sha.ppDim else Sha.pp,
            style = Sha.mono(12f),
        )
        // Total value of the coins that fund the spend, if a source was picked.
        val note = when (plan) {
            is SendMath.Plan.Single -> {
                // For a single wallet the total counts every coin in that wallet from coins, not
                // just the ones the spend will use, and the max variant of the note is used when
                // sending everything.
                val total = coins.filter { it.walletId == plan.walletId }.sumOf { it.valueSats }
                stringResource(
                    if (sendMax) R.string.wiz_from_max_note else R.string.wiz_from_single_note,
                    fmt(total),
                )
            }
            is SendMath.Plan.Coins -> {
                // For hand-picked coins only the coins in the plan are summed.
                val total = plan.coins.sumOf { it.valueSats }
                stringResource(R.string.wiz_from_coins_total, fmt(total))
            }
            // With no source chosen there is no note, so the Text below is skipped.
            SendMath.Plan.None -> null
        }
        note?.let {
            Text(
                it,
                color = Sha.ppDim,
                style = Sha.mono(9f),
            )
        }
    }
}
