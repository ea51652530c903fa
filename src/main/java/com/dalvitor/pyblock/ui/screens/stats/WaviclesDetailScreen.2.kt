package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.moduleFrame

@Composable
private fun BoxScope.WaviclesDetailContent(
    stats: WaviclesStats?,
    onClose: () -> Unit,
    st: WaviclesUiState,
) {
    // Padding comes after verticalScroll, so the 20dp inset scrolls with the content and also
    // leaves space after the last card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        // Header — centered title, close on the left.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The haptic tap runs before onClose, while this screen is still composed.
            Text(
                "✕",
                color = PyTheme.primaryDim,
                style = PyType.mono(22f),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() },
            )
            // Equal-weight spacers center the title only because both ends are the same width.
            // That is why the invisible ✕ on the right mirrors the close button.
            Spacer(Modifier.weight(1f))
            MarqueeTitle("WAVICLES")
            Spacer(Modifier.weight(1f))
            Text("✕", color = Color.Transparent, style = PyType.mono(22f)) // balance
        }

        Spacer(Modifier.height(6.dp))
        // Subtitle shows the fee split (pool take + house) when both are known,
        // otherwise the plain subtitle.
        val take = ownFeeBps(stats)
        val house = houseFeeBps(stats)
        Text(
            if (take != null && house != null)
                stringResource(R.string.wav_subtitle_fees, pct(take), pct(house))
            else
                stringResource(R.string.wav_subtitle),
            modifier = Modifier.fillMaxWidth(),
            style = PyType.mono(11f),
            color = PyTheme.muted,
        )
        Spacer(Modifier.height(16.dp))

        // The checks run in order, so the offline message appears only after the first load and
        // "no data" only when loaded and online. The cards below render in every state with
        // possibly null stats.
        if (!st.loaded) Status(stringResource(R.string.wav_loading), PyTheme.muted)
        else if (st.offline) Status(stringResource(R.string.wav_pool_offline_retry), PyTheme.danger)
        else if (stats == null) Status(stringResource(R.string.wav_no_data), PyTheme.muted)

        KpiCard(stats)
        Spacer(Modifier.height(16.dp))
        BlockNowCard(stats)
        Spacer(Modifier.height(16.dp))
        GatewaysCard(stats)
        Spacer(Modifier.height(16.dp))
        BlocksCard(stats)
        Spacer(Modifier.height(16.dp))
        HowItWorksCard(stats)
        Spacer(Modifier.height(16.dp))
        ConnectCard(stats)
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Emits two children into the caller's Column: the text and a 12dp gap.
 */
@Composable
private fun Status(text: String, color: Color) {
    Text(text, style = PyType.mono(12f), color = color)
    Spacer(Modifier.height(12.dp))
}

// ─── Cards ───────────────────────────────────────────────────────────────────

/** Full-width card drawn with the module frame in the primary color. */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Padding follows moduleFrame, so the frame sits at the card edge and the content is inset
    // 14dp inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .moduleFrame(PyTheme.primary)
            .padding(14.dp),
    ) { content() }
}

@Composable
private fun CardTitle(text: String) {
    Text(
        text,
        style = PyType.mono(11f).copy(fontWeight = FontWeight.SemiBold),
        color = PyTheme.muted,
        letterSpacing = 2.sp,
    )
    Spacer(Modifier.height(10.dp))
}
