package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.model.WvDatum
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType

// This part of WaviclesDetailScreen.kt holds the fee-split card,
// the connection card and their small helpers for the Wavicles detail screen.
// Members used here but declared elsewhere in the file:
//
// @Composable private fun Card(content: @Composable ColumnScope.() -> Unit)
// @Composable private fun CardTitle(s: String)
// @Composable private fun ColumnScope.ConnectCardBody(stats: WaviclesStats?, datum: WvDatum?, manager: ClipboardManager, state: MutableState<Boolean>)
// fun pct(bps: Int): String
@Composable
private fun HowItWorksCard(stats: WaviclesStats) {
    Card {
        CardTitle(stringResource(R.string.wav_how_title))
        val own = ownFeeBps(stats)
        val house = houseFeeBps(stats)
        // Both fees must be known to fill the three placeholders. If either is null, the text
        // falls back to the wording without fees.
        val head = if (own != null && house != null)
            // 10,000 basis points is 100%, so the first figure is the share left after the own
            // fee. For example, an own fee of 150 gives pct(9850) beside pct(150).
            stringResource(R.string.wav_how_split_fees, pct(10_000 - own), pct(own), pct(house))
        else
            stringResource(R.string.wav_how_split)
        Text(head, color = PyTheme.fg, style = PyType.mono(11f))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.wav_not_solo), color = PyTheme.uvBright, style = PyType.mono(11f))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.wav_how_custody), color = PyTheme.faint, style = PyType.mono(10f))
    }
}

/** Own fee in basis points: the DATUM gateway's, else the one from the pool stats. */
private fun ownFeeBps(s: WaviclesStats?): Int? =
    Stratum.Pool.WAVICLES.datumGateway?.feeBps ?: s?.pool?.feeBps

/** House fee in basis points: the pool registry's, else the stratum fee from the pool stats. */
private fun houseFeeBps(s: WaviclesStats?): Int? =
    Stratum.Pool.WAVICLES.feeBps ?: s?.pool?.stratumFeeBps

@Composable
private fun ConnectCard(stats: WaviclesStats?) {
    val clipboard = LocalClipboardManager.current
    // Starts false and is kept across recompositions. It is handed to the card body, which reads
    // and sets it.
    val revealed = remember { mutableStateOf(false) }

    // Prefer the registry's DATUM gateway when it has a pubkey,
    // falling back to the datum from the pool stats.
    val datum = Stratum.Pool.WAVICLES.datumGateway?.let {
        // A null or blank pubkey makes this yield null even when host and port exist, so the datum
        // from the pool stats is used instead.
        it.pubkey?.takeIf { key -> key.isNotBlank() }?.let { _ -> WvDatum(it.host, it.port, it.pubkey) }
    } ?: stats?.pool?.datum

    Card {
        ConnectCardBody(stats, datum, clipboard, revealed)
    }
}
