package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.model.WvClient
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import java.util.Locale

@Composable
private fun GatewaysCard(stats: WaviclesStats?) {
    val clients = stats?.clients.orEmpty()
    // Only nodes that have shared are listed; nodes that have never shared are folded into a
    // single count line.
    val active = clients.filter { it.everShared }
    // Never negative, because active is a subset of clients.
    val pending = clients.size - active.size
    Card {
        CardTitle(stringResource(R.string.wav_gateways_title))
        // A null stats leaves clients empty and pending at 0, so only the no-data line shows,
        // never the no-gateways line or the idle count.
        if (stats == null) {
            Text(stringResource(R.string.wav_no_data), style = PyType.mono(10f), color = PyTheme.faint)
        } else if (active.isEmpty()) {
            Text(stringResource(R.string.wav_no_gateways), style = PyType.mono(10f), color = PyTheme.faint)
        }
        active.forEach { c -> GatewayRow(c) }
        if (pending > 0) {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.wav_gateways_idle, pending),
                style = PyType.mono(9f),
                color = PyTheme.faint,
            )
        }
    }
}

@Composable
private fun GatewayRow(c: WvClient) {
    // Precedence is house label, then a non-blank name, then the gateway, then a dash, so a blank
    // name never renders as an empty row.
    val name = when {
        c.house -> stringResource(R.string.wav_gateway_house)
        !c.name.isNullOrBlank() -> c.name
        else -> c.gateway ?: "—"
    }
    // "Live" only for a node that has shared within the last 600 seconds; a node that has
    // never shared reads as idle.
    val live = c.everShared && (c.lastShareS ?: Long.MAX_VALUE) <= 600
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .background(if (live) PyTheme.live else PyTheme.faint, CircleShape)
        )
        Spacer(Modifier.width(8.dp))
        // The weight lets the name column take the leftover width and ellipsize, so the right-hand
        // figures are never squeezed.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                style = PyType.mono(12f),
                color = PyTheme.fg,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The user agent's product part stands in when the node reports no generation.
            val gen = c.generation ?: c.userAgent?.substringBefore('/')
            // With neither generation nor connection time, listOfNotNull leaves an empty second
            // line rather than a stray separator.
            val conn = c.connectedS?.let { stringResource(R.string.wav_connected_for, dur(it)) }
            Text(
                listOfNotNull(gen, conn).joinToString(" · "),
                style = PyType.mono(9f),
                color = PyTheme.faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Locale.US pins the grouping separator regardless of device locale, so 1234567 always
            // renders as "1,234,567"; a missing count shows a dash.
            Text(
                c.accepted?.let { "%,d".format(Locale.US, it) } ?: "—",
                style = PyType.num(12f),
                color = PyTheme.uvBright,
            )
            Text(
                when (val ls = c.lastShareS) {
                    // No last-share age falls back to the plain shares label.
                    null -> stringResource(R.string.wav_shares)
                    // A node that has never shared has no last-share age worth showing.
                    else -> if (c.everShared) stringResource(R.string.wav_last_share, ago(ls))
                        else stringResource(R.string.wav_shares)
                },
                style = PyType.mono(9f),
                color = PyTheme.faint,
            )
        }
    }
}
