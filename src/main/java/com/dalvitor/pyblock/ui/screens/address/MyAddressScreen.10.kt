package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Utxo
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/** A single UTXO row: block height, coinbase maturity badge, value and confirmation count. */
@Composable
private fun CoinRow(
    utxo: Utxo,
    tipHeight: Int?,
    onTxidClick: (String) -> Unit,
) {
    val pp = Sha.pp

    // Confirmations are unknown without a tip height or a mined parent; negatives are coerced to 0.
    val confirmations = if (tipHeight == null || utxo.height <= 0) null
        else (tipHeight - utxo.height + 1).coerceAtLeast(0)
    // Leading #height label; null while the parent tx is still in mempool.
    val heightBadge: String? = if (utxo.height > 0) "#${utxo.height}" else null

    // Keyed on utxo and onTxidClick so the click lambda keeps the same identity across
    // recompositions and is only rebuilt when either input changes.
    val rowOnClick = remember(utxo, onTxidClick) {
        {
            // An empty txid makes the row click a no-op.
            if (utxo.txid.isNotEmpty()) onTxidClick(utxo.txid)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickableNoRipple(onClick = rowOnClick),
    ) {
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rows whose parent tx is still in mempool show "—" instead of a height.
            Text(
                text = heightBadge ?: "—",
                style = Sha.mono(9f, FontWeight.ExtraBold),
                color = Sha.fg,
            )

            // Coinbase badge: a coinbase output can't be spent until it has
            // 100 confirmations. While maturing, show the remaining count on
            // the warn color; once mature, show MINED on the ok color.
            if (utxo.coinbase) {
                // Unknown confirmations count as 100 remaining.
                val remainingForMaturity = if (confirmations == null) 100
                    else (100 - confirmations).coerceAtLeast(0)
                // The gap lives inside the coinbase branch so rows without a badge get no extra
                // space.
                Spacer(Modifier.width(8.dp))
                // Example: tip 850, height 801 gives 50 confirmations, so 50 remain; from 100
                // confirmations on, the badge reads MINED.
                val coinbaseText = if (remainingForMaturity > 0)
                    stringResource(R.string.shmt_mtool_mined_maturing, remainingForMaturity)
                else
                    stringResource(R.string.shmt_mtool_mined)
                val coinbaseBg = if (remainingForMaturity > 0) Sha.warn else Sha.ok
                Text(
                    coinbaseText,
                    color = Sha.bg,
                    style = Sha.mono(7f, FontWeight.ExtraBold),
                    letterSpacing = 0.5.sp,
                    modifier = Modifier
                        .background(coinbaseBg, Sha.shape)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                )
            }

            // The weighted spacer takes all leftover width, pushing the value column to the right
            // edge.
            Spacer(Modifier.weight(1f))

            // Value and confirmation count, right-aligned.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // "+" prefix marks the value as incoming.
                Text(
                    "+${"%,d".format(utxo.value)} sats",
                    color = pp,
                    style = Sha.mono(9f, FontWeight.ExtraBold),
                    maxLines = 1,
                )
                // A tip equal to the parent's height counts as 1 confirmation, since the block
                // holding it is included.
                Text(
                    text = confirmations?.let { stringResource(R.string.shmt_mtool_confirmations, it) } ?: stringResource(R.string.shmt_mtool_conf_unknown),
                    color = Sha.faint,
                    style = Sha.mono(7f),
                )
            }
        }

        // Bottom divider
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}

// ── Helpers ────────────────────────────────────────────────────

/**
 * Convert a BTC-string amount to sats Long, or null if it doesn't parse.
 */
private fun satsFrom(btc: String?): Long? {
    // Null or non-numeric input returns null. For example, "0.29" times 1e8 is 28999999.999… and
    // rounds to 29000000. Math.round clamps results beyond the Long range to Long.MAX_VALUE or
    // Long.MIN_VALUE.
    val rate = btc?.toDoubleOrNull() ?: return null
    // Round rather than truncate so amounts like 0.29 don't lose a sat to floating-point error.
    return Math.round(rate * 100_000_000.0)
}
