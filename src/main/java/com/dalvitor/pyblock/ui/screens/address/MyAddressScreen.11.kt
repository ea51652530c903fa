package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.OceanData
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard

@Composable
private fun EarningsCard(d: OceanData) {
    Column(
        modifier = Modifier.fillMaxWidth().shaCard(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ShaLine(
            stringResource(R.string.shmt_addr_earnings_datum_ocean),
            style = Sha.mono(11f, FontWeight.ExtraBold),
            color = Sha.ppDim,
            letterSpacing = 2.sp,
            fraction = 0.6f,
        )
        // Each figure is weighted so the three share the row equally.
        Row(verticalAlignment = Alignment.Top) {
            Earning(stringResource(R.string.shmt_addr_stat_unpaid), satsFrom(d.unpaid.unpaid), Modifier.weight(1f))
            Earning(stringResource(R.string.shmt_addr_stat_lifetime), satsFrom(d.lifetime.lifetime), Modifier.weight(1f))
            Earning(stringResource(R.string.shmt_addr_stat_est_day), satsFrom(d.lifetime.estPerDay), Modifier.weight(1f))
        }
        // The block count line appears only when blocksFound is non-null; otherwise the card ends
        // at the figures row.
        d.unpaid.blocksFound?.let { n ->
            Text(
                stringResource(R.string.shmt_addr_across_ocean_blocks, n.toString()),
                color = Sha.faint,
                style = Sha.mono(8f),
            )
        }
    }
}

@Composable
private fun Earning(label: String, sats: Long?, modifier: Modifier) {
    val pp = Sha.pp
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Thousands-grouped sats, or a dash when the amount is unknown.
        ShaLine(
            sats?.let { "%,d".format(it) } ?: "—",
            style = Sha.mono(12f, FontWeight.ExtraBold),
            color = if (sats == null) Sha.faint else pp,
            fraction = 0.6f,
        )
        // Labels are held to one line so a long label cannot make its column taller than its
        // neighbours.
        Text(
            label.uppercase(),
            color = Sha.ppDim,
            letterSpacing = 1.sp,
            style = Sha.mono(7f),
            maxLines = 1,
        )
        // The fiat line is left out when sats is null, so a column with no amount ends after its
        // label.
        sats?.let { BtcPrice.fiatLabel(it) }?.let {
            Text(it, color = Sha.faint, style = Sha.mono(7f))
        }
    }
}
