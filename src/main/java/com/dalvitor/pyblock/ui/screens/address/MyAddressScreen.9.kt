package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Utxo
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.ui.screens.mining.ShaChainInfo
import com.dalvitor.pyblock.ui.sha.Sha

// Card listing the address's payouts: their total, its fiat estimate and the coins themselves.
@Composable
private fun PayoutsCard(
    utxos: List<Utxo>?,
    loading: Boolean,
    onSelect: (txid: String) -> Unit,
) {
    Card {
        val p = Sha.pp
        // Collected once here so every row is given the same tip value.
        val tip by ShaChainInfo.tip.collectAsState()
        SectionTitle(stringResource(R.string.shmt_mtool_payouts)) {
            if (utxos != null) {
                Text("%,d sats".format(utxos.sumOf { it.value }), style = Sha.mono(11f, FontWeight.ExtraBold), color = p, maxLines = 1)
            }
        }

        // Approximate fiat value of the total, shown only when a price is known.
        if (utxos != null) {
            val tot = utxos.sumOf { it.value }
            // A zero total, as with an empty list, shows no fiat line; a null label also shows
            // nothing.
            if (tot > 0) {
                BtcPrice.fiatLabel(tot)?.let { fiat ->
                    Text("$fiat ${BtcPrice.currency.value}", style = Sha.mono(8f), color = Sha.faint)
                }
            }
        }

        when {
            // A null list means nothing has been read yet, so a status message is shown; an empty
            // list is a finished read with no payouts.
            utxos != null -> {
                if (utxos.isEmpty()) {
                    Text(stringResource(R.string.shmt_mtool_payouts_none),
                        style = Sha.mono(9f), color = Sha.faint)
                } else {
                    // Sorting before take() is what makes the cap keep the largest coins rather
                    // than the first ones in arrival order.
                    val sorted = utxos.sortedByDescending { it.value }
                    // Only the largest payouts are listed; the rest are counted below.
                    val cap = 50
                    sorted.take(cap).forEach { u ->
                        // Reuses the shared CoinRow.
                        CoinRow(u, tip, onSelect)
                    }
                    if (sorted.size > cap) {
                        // With 73 payouts, 50 rows are listed and 23 is passed as the remaining
                        // count.
                        Text(stringResource(R.string.shmt_mtool_payouts_more, sorted.size - cap),
                            style = Sha.mono(7f), color = Sha.faint)
                    }
                }
            }
            else ->
                Text(stringResource(
                    if (loading) R.string.shmt_mtool_payouts_busy else R.string.shmt_mtool_reading),
                    style = Sha.mono(9f), color = Sha.faint)
        }
        Text(stringResource(R.string.shmt_mtool_payouts_note), style = Sha.mono(7f), color = Sha.faint)
    }
}
