package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.util.hashrateLabel

@Composable
private fun KpiCard(stats: WaviclesStats?) {
    Card {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // Scales poolGhs by 1/1000 before labelling, e.g. 2500.0 becomes 2.5; a null stats or
            // hashrate passes null through to hashrateLabel.
            val hr = stats?.hashrate?.poolGhs?.div(1000.0)
            Kpi(hashrateLabel(hr), stringResource(R.string.wav_kpi_hashrate),
                Modifier.weight(1f))
            Kpi(stats?.gateways?.toString() ?: "—",
                stringResource(R.string.wav_kpi_gateways), Modifier.weight(1f), end = true)
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Kpi(stats?.window?.identities?.toString() ?: "—",
                stringResource(R.string.wav_kpi_in_window), Modifier.weight(1f))
            // Counts the entries in the blocks list; an empty list shows 0, while a null stats or
            // list shows the dash.
            Kpi(stats?.blocks?.size?.toString() ?: "—",
                stringResource(R.string.wav_kpi_blocks), Modifier.weight(1f), end = true)
        }
    }
}

@Composable
private fun Kpi(value: String, label: String, modifier: Modifier, end: Boolean = false) {
    Column(modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (end) Alignment.End else Alignment.Start) {
        Text(value, style = PyType.num(20f), color = PyTheme.uvBright, maxLines = 1)
        Text(label, style = PyType.mono(10f), color = PyTheme.faint, letterSpacing = 1.sp, maxLines = 1)
    }
}
