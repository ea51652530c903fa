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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.data.model.AddressOrder
import com.dalvitor.pyblock.data.model.poolNameForPort
import com.dalvitor.pyblock.ui.sha.Sha

@Composable
private fun OrderRow(order: AddressOrder) {
    val pp = Sha.pp
    // Unrecognised statuses fall through to the dim colour rather than failing.
    val statusColor = when (order.status) {
        "pending_payment" -> Sha.warn
        "paid", "submitted", "active" -> pp
        "expired", "failed" -> Sha.danger
        "settled" -> Sha.ok
        else -> Sha.ppDim
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(vertical = 6.dp),
        ) {
            // The weight lets this column take the leftover width, keeping the status column
            // pinned to the end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = poolNameForPort(order.port),
                        color = Sha.fg,
                        maxLines = 1,
                        style = Sha.mono(9f, FontWeight.ExtraBold),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Order ID prefix only (8 chars)
                    Text(
                        text = "#" + order.id.take(8),
                        color = Sha.faint,
                        style = Sha.mono(7f),
                    )
                }
                // The grouping and decimal separators follow the default locale, e.g. 1234567 sats
                // and 1.26 PH/s give "1,234,567 sats · 1.3 PH/s".
                Text(
                    text = "%,d sats · %.1f PH/s".format(order.totalSats, order.hashratePhs),
                    color = Sha.ppDim,
                    style = Sha.mono(8f),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                Text(
                    text = order.status.uppercase(),
                    color = Sha.bg,
                    modifier = Modifier
                        .background(statusColor, Sha.shape)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    letterSpacing = 0.5.sp,
                    style = Sha.mono(7f, FontWeight.ExtraBold),
                )
                // Skips the percentage when amountSats is zero or negative, which would otherwise
                // divide by zero.
                if (order.amountSats > 0) {
                    // Division is done in Double and capped at 1.0, so overspend shows 100%;
                    // toInt() truncates, e.g. 999 of 1000 sats gives 99%, not 100%.
                    val pct = kotlin.math.min(1.0, order.consumedSat.toDouble() / order.amountSats)
                    Text(
                        text = "${(pct * 100).toInt()}%",
                        color = pp,
                        style = Sha.mono(8f, FontWeight.ExtraBold),
                    )
                }
            }
        }
        // A 1 dp divider drawn under every row.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    }
}
