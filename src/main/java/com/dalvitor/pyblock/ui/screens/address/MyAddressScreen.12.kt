package com.dalvitor.pyblock.ui.screens.address

import androidx.compose.foundation.border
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
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.ui.screens.mining.MiningStat
import com.dalvitor.pyblock.ui.screens.mining.PyPool
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard

// Card with the address's OCEAN mining figures and a stratum row for switching to the DATUM pool.
@Composable
private fun OceanFallback(data: OceanData, address: String, onSelect: (String) -> Unit) {
    val dim = Sha.pp
    Column(
        Modifier.fillMaxWidth().shaCard().border(1.dp, Sha.warn.copy(alpha = 0.45f), Sha.shape),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShaLine(
                stringResource(R.string.shmt_addr_mining_on_ocean),
                Sha.mono(11f, FontWeight.ExtraBold),
                Sha.warn,
                Modifier.weight(1f),
                letterSpacing = 2.sp,
            )
            // Both worker counts are passed as strings, so the resource placeholders must be
            // string placeholders.
            Text(
                stringResource(R.string.shmt_addr_workers_active, data.workers.active.toString(), data.workers.count.toString()),
                style = Sha.mono(8f),
                color = Sha.ppDim,
            )
        }
        Text(
            stringResource(R.string.shmt_addr_mining_on_ocean_hint),
            style = Sha.mono(8f),
            color = Sha.ppDim,
        )

        Row {
            // Current hashrate keeps one decimal (12.34 → "12.3 GH/s") while the 24h average is
            // rounded to whole units (12.6 → "13 GH/s"); format uses the default locale, so the
            // separator may be a comma.
            MiningStat("%.1f GH/s".format(data.hashrate.current), stringResource(R.string.shmt_addr_stat_now), Sha.fg, modifier = Modifier.weight(1f), valueSize = 14f)
            MiningStat("%.0f GH/s".format(data.hashrate.avg24h), stringResource(R.string.shmt_addr_stat_24h_avg), Sha.ppDim, modifier = Modifier.weight(1f), valueSize = 14f)
            MiningStat(data.workers.count.toString(), stringResource(R.string.shmt_addr_stat_workers), Sha.fg, glow = true, modifier = Modifier.weight(1f), valueSize = 14f)
        }
        Row {
            // Null unpaid or lifetime amounts show as "—" rather than "null BTC"; non-null values
            // are printed as they stand, with no rounding.
            MiningStat(data.unpaid.unpaid?.let { "$it BTC" } ?: "—", stringResource(R.string.shmt_addr_stat_unpaid), dim, modifier = Modifier.weight(1f), valueSize = 12f)
            MiningStat(data.lifetime.lifetime?.let { "$it BTC" } ?: "—", stringResource(R.string.shmt_addr_stat_lifetime), dim, glow = true, modifier = Modifier.weight(1f), valueSize = 12f)
        }

        StratumRow(
            title = stringResource(R.string.shmt_addr_switch),
            hostPort = Stratum.Pool.DATUM.endpoint?.let { Stratum.hostPortURL(it) },
            datum = PyPool.datum,
            address = address,
            onSelect = onSelect,
        )
    }
}
