/*
 * Shows the block template fetched from the pool API: its height, transaction count and fees.
 * TemplateScreen polls inside a LaunchedEffect tied to its own composition and keeps the last good
 * template and a failure flag in remembered state. Each figure is laid out through TemplateRow.
 * Until a first template arrives, it shows a loading line or a no-data line, depending on the last
 * attempt.
 */
package com.dalvitor.pyblock.ui.screens.template

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.TemplateData
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.ui.screens.mining.MiningUnits
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.moduleFrame
import kotlinx.coroutines.delay

/** The block the pool is building now: its height, transactions, fees and the reward they add up to. */
@Composable
fun TemplateScreen() {
    // Held across polls and replaced only by a newer valid template; nothing here sets it back to
    // null.
    var template by remember { mutableStateOf<TemplateData?>(null) }
    // Reflects only the most recent attempt, even when an older template is still on screen.
    var failed by remember { mutableStateOf(false) }
    // A new template every half minute while the screen is shown; a failed load keeps the last one.
    LaunchedEffect(Unit) {
        while (true) {
            // A thrown error and a template with height 0 or below both count as no answer.
            val t = runCatching { ApiClient.api.templateData() }.getOrNull()?.takeIf { it.height > 0 }
            if (t != null) template = t
            failed = t == null
            // The loop ends when the screen leaves composition, because the effect's coroutine is
            // cancelled then.
            delay(30_000)
        }
    }
    Box(Modifier.fillMaxSize().background(PyTheme.bg)) {
        Starfield()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp)) {
            MarqueeTitle(stringResource(R.string.templates_block_template))
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.templates_mempool_snapshot), color = PyTheme.cyan.copy(alpha = 0.8f), style = PyType.mono(12f))
            Spacer(Modifier.height(14.dp))
            val t = template
            if (t == null) {
                // The failure flag only matters before any template has arrived. Afterwards, a
                // failed poll leaves the old figures up with no notice.
                Text(stringResource(if (failed) R.string.stats_no_data else R.string.shm_mining_loading),
                    color = if (failed) PyTheme.danger else PyTheme.primaryDim, style = PyType.mono(12f))
            } else {
                Column(Modifier.fillMaxWidth().moduleFrame(PyTheme.primary).padding(14.dp)) {
                    // The height gets a '#' prefix. The count and the fee, which arrives in sats,
                    // are formatted by MiningUnits.
                    TemplateRow(stringResource(R.string.templates_height), "#${MiningUnits.int(t.height)}", PyTheme.yellow)
                    TemplateRow(stringResource(R.string.templates_transactions), MiningUnits.int(t.txCount), PyTheme.fg)
                    TemplateRow(stringResource(R.string.templates_detail_fee), MiningUnits.btc(t.feeSats), PyTheme.cyan)
                }
            }
        }
    }
}

/**
 * One label–value line. The label is upper-cased and takes the remaining width, which pushes the
 * value to the right edge.
 */
@Composable
private fun TemplateRow(label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label.uppercase(), color = PyTheme.faint, style = PyType.mono(10f), modifier = Modifier.weight(1f))
        Text(value, color = color, style = PyType.num(14f))
    }
}
