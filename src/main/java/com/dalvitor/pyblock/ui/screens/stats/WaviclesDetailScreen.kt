/*
 * Renders the Wavicles pool detail screen. A ViewModel supplies WaviclesUiState, and the top
 * composable collects it and passes it, with its nullable WaviclesStats, into one scrolling column
 * of cards. Each card takes nullable stats and falls back to "—" or a no-data line, so the layout
 * stays the same before the first load and while offline. Fee figures come from two helpers that
 * prefer the Stratum.Pool.WAVICLES registry entry and fall back to the stats; the subtitle, the
 * how-it-works card and the connect card all use them. Trailing helpers format sats, basis points,
 * percents and second counts.
 */
package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.model.WvBlock
import com.dalvitor.pyblock.data.model.WvClient
import com.dalvitor.pyblock.data.model.WvDatum
import com.dalvitor.pyblock.data.model.WvMiner
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.moduleFrame
import com.dalvitor.pyblock.util.hashrateLabel
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay

// Wavicles stats screen with pull-to-refresh and a reload every 20 seconds.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaviclesDetailScreen(
    onBack: () -> Unit,
) {
    // viewModel() ties the ViewModel to the current ViewModelStoreOwner, so its state outlives
    // recomposition; collectAsState recomposes the tree on each new emission.
    val viewModel: WaviclesDetailViewModel = viewModel()
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, this loop starts once when the screen enters composition and is cancelled
    // when it leaves. It makes no call on entry: the first timed refresh fires only after 20
    // seconds, then every 20 seconds after that.
    LaunchedEffect(Unit) {
        while (true) {
            delay(20_000)
            viewModel.refresh()
        }
    }

    val stats = state.stats
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PyTheme.bg),
        contentAlignment = Alignment.TopStart,
    ) {
    // isRefreshing needs both flags. During the first load, loaded is still false, so the pull
    // indicator stays hidden and the loading status line shows instead; only later reloads show
    // the spinner. A pull calls the same refresh as the timer.
    PullToRefreshBox(
        isRefreshing = state.loading && state.loaded,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        WaviclesDetailContent(
            stats = stats,
            onClose = onBack,
            st = state,
        )
    }
    }
}

/**
 * Lays out, in a fixed order, the header, the fee subtitle, at most one status line and six cards.
 * They sit in a single vertically scrolling column with 20 dp padding on every side.
 */
@Composable
private fun BoxScope.WaviclesDetailContent(
    stats: WaviclesStats?,
    onClose: () -> Unit,
    st: WaviclesUiState,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        // Header — centered title, close on the left.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The visible close glyph gives haptic feedback first and then calls onClose.
            Text(
                "✕",
                color = PyTheme.primaryDim,
                style = PyType.mono(22f),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() },
            )
            // Equal weights on both sides of the title, plus the transparent glyph at the row's
            // end, give the title the same space on the left and right, so it stays centred.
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
        // With a take of 200 and a house fee of 150 basis points, the fee subtitle receives "2%"
        // and "1.5%".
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

        // Only the first matching status appears: not-yet-loaded wins over offline, which wins
        // over missing stats. Nothing returns early, so all cards still render below the status
        // with their own placeholders.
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
 * Writes a single message in the caller's colour, followed by a 12 dp gap before the first card.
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
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .moduleFrame(PyTheme.primary)
            .padding(14.dp),
    ) { content() }
}

/**
 * Small, letter-spaced, semi-bold muted heading with a fixed 10 dp gap below it. Every card except
 * the KPI grid uses it as its first line.
 */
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

/**
 * Two rows of two figures. Each Kpi gets weight 1, so a pair splits the width evenly, and the
 * second one of each row is end-aligned.
 */
@Composable
private fun KpiCard(stats: WaviclesStats?) {
    Card {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            // poolGhs is divided by 1000 before it reaches hashrateLabel, so 1500 arrives as 1.5.
            // A null anywhere in the chain passes null on.
            val hr = stats?.hashrate?.poolGhs?.div(1000.0)
            Kpi(hashrateLabel(hr), stringResource(R.string.wav_kpi_hashrate),
                Modifier.weight(1f))
            // Each count falls back to "—" when stats or the field is null. The block count is
            // simply the size of the blocks list that stats carries.
            Kpi(stats?.gateways?.toString() ?: "—",
                stringResource(R.string.wav_kpi_gateways), Modifier.weight(1f), end = true)
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Kpi(stats?.window?.identities?.toString() ?: "—",
                stringResource(R.string.wav_kpi_in_window), Modifier.weight(1f))
            Kpi(stats?.blocks?.size?.toString() ?: "—",
                stringResource(R.string.wav_kpi_blocks), Modifier.weight(1f), end = true)
        }
    }
}

/**
 * Value sits above label, each clipped to one line. The end flag switches horizontal alignment so
 * right-column figures sit against the card's right edge.
 */
@Composable
private fun Kpi(value: String, label: String, modifier: Modifier, end: Boolean = false) {
    Column(modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (end) Alignment.End else Alignment.Start) {
        Text(value, style = PyType.num(20f), color = PyTheme.uvBright, maxLines = 1)
        Text(label, style = PyType.mono(10f), color = PyTheme.faint, letterSpacing = 1.sp, maxLines = 1)
    }
}

// "Block now" card: the block value, the window fill bar and the miners in the current window.
@Composable
private fun BlockNowCard(stats: WaviclesStats?) {
    val w = stats?.window
    Card {
        CardTitle(stringResource(R.string.wav_block_now_title))

        val sampleValue = w?.sampleValue
        val sampleFee = w?.sampleFeeSats
        // The window receives the block value minus the pool fee.
        KvRow(stringResource(R.string.wav_block_value),
            sampleValue?.let { btc(it) } ?: "—", PyTheme.fg)
        // The subtraction is clamped at zero, so a fee larger than the value shows zero BTC
        // instead of a negative figure. For example, a value of 100000 and a fee of 2000 sats show
        // 0.00098000 BTC.
        KvRow(stringResource(R.string.wav_to_window),
            if (sampleValue != null && sampleFee != null)
                btc(maxOf(0L, sampleValue - sampleFee)) else "—", PyTheme.uvBright)
        // The percentage is computed only for a positive value, so the division never runs on
        // zero. With the numbers above it reads 2.00%; otherwise the label carries no percent.
        val feePct = if (sampleValue != null && sampleFee != null && sampleValue > 0)
            stringResource(R.string.wav_pool_fee_pct,
                String.format(Locale.US, "%.2f%%", 100.0 * sampleFee / sampleValue))
        else stringResource(R.string.wav_pool_fee)
        KvRow(feePct,
            sampleFee?.let { stringResource(R.string.wav_sats, fmtSats(it)) } ?: "—", PyTheme.faint)

        Spacer(Modifier.height(10.dp))
        val fillPct = w?.fillPercent
        // A null fill counts as zero, and the fraction is clamped to 0..1. A fill of 250 therefore
        // fills the whole track, and a negative value draws nothing.
        val frac = ((fillPct ?: 0.0) / 100.0).coerceIn(0.0, 1.0).toFloat()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(PyTheme.line, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The inner bar is drawn only for a positive fraction. coerceAtLeast keeps a tiny fill
            // visible: a fraction of 0.001 is widened to 0.4% of the track.
            if (frac > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(frac.coerceAtLeast(0.004f))
                        .fillMaxHeight()
                        .background(PyTheme.uv, RoundedCornerShape(4.dp))
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        val multiple = stats?.pool?.windowMultiple
        // A null fill shows the no-data text. When the pool reports a window multiple, it is added
        // next to the fill label; otherwise only the fill label appears.
        Text(
            when {
                fillPct == null -> stringResource(R.string.wav_no_data)
                multiple != null -> stringResource(
                    R.string.wav_window_fill_mult, fillLabel(fillPct), multiple)
                else -> stringResource(R.string.wav_window_fill, fillLabel(fillPct))
            },
            color = PyTheme.faint,
            style = PyType.mono(10f)
        )

        Spacer(Modifier.height(10.dp))
        // Only payout identities are listed; the other miners are counted as hidden.
        val miners = w?.miners ?: emptyList()
        // Filtering runs before sorting, so hiddenCount counts every miner whose identity fails
        // isPayoutIdentity, null identities included. Listed rows run from the largest windowSats
        // down.
        val shown = miners.filter { isPayoutIdentity(it.identity) }
            .sortedByDescending { it.windowSats }
        val hiddenCount = miners.size - shown.size
        // stats == null is checked first, so no-data wins over the empty-window text. In the else
        // branch stats is smart-cast to non-null, which is why pool is read without a safe call.
        when {
            stats == null ->
                Text(stringResource(R.string.wav_no_data), color = PyTheme.faint,
                    style = PyType.mono(10f))
            shown.isEmpty() ->
                Text(stringResource(R.string.wav_window_empty), color = PyTheme.faint,
                    style = PyType.mono(10f))
            else -> {
                for (m in shown) MinerRow(m)
                if (hiddenCount > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.wav_miners_hidden, hiddenCount),
                        color = PyTheme.faint, style = PyType.mono(9f))
                }
                // The minimum-payout note appears only when at least one miner is listed and the
                // pool reports a minimum.
                stats.pool?.minPayout?.let { minPayout ->
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.wav_min_payout_note, fmtSats(minPayout)),
                        color = PyTheme.faint, style = PyType.mono(9f))
                }
            }
        }
    }
}

// One row of the miners list: status dot, identity with hashrate and last share, payout with share.
@Composable
private fun MinerRow(miner: WvMiner) {
    // A zero or negative hashrate becomes null, so the hashrate part is left out of the detail
    // line rather than shown as zero.
    val ghs = miner.hashrateGhs?.takeIf { it > 0.0 }
    // Live when the last share is less than 600 seconds old.
    val live = (miner.lastShareS ?: Long.MAX_VALUE) < 600
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A missing last-share age maps to Long.MAX_VALUE and so never reads as live. An age of
        // 599 seconds is live; 600 is not.
        Box(Modifier.size(6.dp).background(if (live) PyTheme.live else PyTheme.faint, CircleShape))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(miner.identity ?: "—", style = PyType.num(11f, FontWeight.Normal), color = PyTheme.fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val lastSeen = miner.lastShareS?.let { stringResource(R.string.wav_last_share, ago(it)) }
            // listOfNotNull drops missing parts. The line can therefore hold the hashrate, the
            // last share, both joined by " · ", or be empty.
            val parts = listOfNotNull(ghs?.let { hashrateLabel(it / 1000.0) }, lastSeen)
            Text(parts.joinToString(" · "), style = PyType.mono(9f), color = PyTheme.faint, maxLines = 1)
        }
        Spacer(Modifier.width(8.dp))
        // A null payable flag counts as payable, but a positive payoutSats is also required. A
        // payout of 0 or null greys the amount even when the flag is true.
        val payable = miner.payable != false && (miner.payoutSats ?: 0L) > 0
        Column(horizontalAlignment = Alignment.End) {
            // Negative payouts are shown as zero BTC; a null payout shows "—".
            Text(miner.payoutSats?.let { btc(it.coerceAtLeast(0)) } ?: "—", style = PyType.num(12f),
                color = if (payable) PyTheme.uvBright else PyTheme.faint)
            val sub = when {
                // The below-minimum label replaces the share only when the miner is not payable
                // and the reason string matches exactly. Every other case shows the share to two
                // decimals, e.g. 12.5 becomes "12.50%".
                !payable && miner.unpaidReason == "BelowMinimum" ->
                    stringResource(R.string.wav_below_min)
                else -> miner.sharePercent?.let { String.format(Locale.US, "%.2f%%", it) } ?: "—"
            }
            Text(sub, style = PyType.mono(9f), color = PyTheme.faint)
        }
    }
}

@Composable
private fun GatewaysCard(stats: WaviclesStats?) {
    // Null stats or a null clients list both give an empty list, which leaves active and pending
    // at zero.
    val clients = stats?.clients.orEmpty()
    // Only nodes that have shared are listed; nodes that have never shared are folded into a
    // single count line.
    val active = clients.filter { it.everShared }
    val pending = clients.size - active.size
    Card {
        CardTitle(stringResource(R.string.wav_gateways_title))
        // The two messages are exclusive, but the rows and the idle count below run regardless.
        // When no node has shared yet but some are connected, the no-gateways line and the idle
        // count both appear.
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
    // The house flag overrides any reported name. A null or blank name falls back to the gateway
    // field, then to "—".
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
        // The dot follows the live rule above, and the age check is inclusive: an age of exactly
        // 600 seconds still counts as live.
        Box(
            Modifier
                .size(6.dp)
                .background(if (live) PyTheme.live else PyTheme.faint, CircleShape)
        )
        Spacer(Modifier.width(8.dp))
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
            val conn = c.connectedS?.let { stringResource(R.string.wav_connected_for, dur(it)) }
            // Either part may be missing. For example, a null generation, a user agent "foo/1.2"
            // and connectedS 5400 give "foo" plus the connected-for text built around "1h".
            // substringBefore returns the whole agent when it has no slash.
            Text(
                listOfNotNull(gen, conn).joinToString(" · "),
                style = PyType.mono(9f),
                color = PyTheme.faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Accepted shares use US digit grouping, so 1234567 shows as "1,234,567".
            Text(
                c.accepted?.let { "%,d".format(Locale.US, it) } ?: "—",
                style = PyType.num(12f),
                color = PyTheme.uvBright,
            )
            // The last-share age appears only when a value exists and the node has shared;
            // otherwise the generic shares label sits under the count.
            Text(
                when (val ls = c.lastShareS) {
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

@Composable
private fun BlocksCard(stats: WaviclesStats?) {
    // The clipboard manager is read once during composition, so the click lambda can write the
    // full snapshot without touching a composition local.
    val clipboard = LocalClipboardManager.current
    Card {
        CardTitle(stringResource(R.string.wav_blocks_title))
        // Null timestamps sort as 0.0, so undated blocks fall to the end. Only the ten newest
        // blocks get rows.
        val blocks = stats?.blocks?.sortedByDescending { it.ts ?: 0.0 } ?: emptyList()
        when {
            // With stats null the list is also empty, so only the no-data line shows. When blocks
            // exist, neither branch matches.
            stats == null -> Text(stringResource(R.string.wav_no_data), color = PyTheme.faint, style = PyType.mono(10f))
            blocks.isEmpty() -> Text(stringResource(R.string.wav_no_blocks), color = PyTheme.faint, style = PyType.mono(10f))
        }
        blocks.take(10).forEach { b -> BlockRow(b) }
        // The snapshot lines appear only when a last snapshot exists. The visible text is cut to
        // 16 characters plus an ellipsis, while a tap copies the whole value.
        stats?.wavicles?.lastSnapshot?.let { snap ->
            Spacer(Modifier.height(10.dp))
            // Tapping the snapshot id copies the full value to the clipboard
            Text(
                text = stringResource(R.string.wav_last_snapshot, snap.take(16) + "…"),
                style = PyType.num(10f, FontWeight.Normal),
                color = PyTheme.uvBright,
                modifier = Modifier.clickableNoRipple {
                    Haptics.tap(); clipboard.setText(AnnotatedString(snap))
                },
            )
            // The tag falls back to "—" on its own, so a snapshot without a tag still shows the
            // note.
            Text(
                stringResource(R.string.wav_snapshot_note, stats?.wavicles?.snapshotTag ?: "—"),
                color = PyTheme.faint, style = PyType.mono(9f),
            )
        }
    }
}

@Composable
private fun BlockRow(b: WvBlock) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("#${b.height ?: "?"}", color = PyTheme.fg, style = PyType.num(14f))
            // The age is the current epoch second minus the block's ts truncated to whole seconds.
            // A ts in the future gives a negative number, which ago clamps to "0s".
            val ago = b.ts?.let { ago((System.currentTimeMillis() / 1000 - it.toLong())) }
            val snap = b.snapshot?.let { "snapshot ${it.take(10)}…" }
            // Finder, age and the first 10 snapshot characters are joined by " · ", with missing
            // parts dropped. Overflow is cut with an ellipsis on one line.
            Text(
                listOfNotNull(b.finder, ago, snap).joinToString(" · "),
                color = PyTheme.faint, style = PyType.mono(9f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Coinbase value minus the pool's share, never below zero
            val net = if (b.coinbaseValue != null && b.poolSats != null)
                // A coinbase of 312500000 and a pool share of 3125000 sats give "3.09375000 BTC";
                // if either is null the row shows "—".
                btc(maxOf(0L, b.coinbaseValue - b.poolSats)) else "—"
            Text(net, color = PyTheme.uvBright, style = PyType.num(12f))
            Text(stringResource(R.string.wav_to_miners), color = PyTheme.faint, style = PyType.mono(9f))
        }
    }
}

// This part of WaviclesDetailScreen.kt holds the fee-split card,
// the connection card and their small helpers for the Wavicles detail screen.
// Members used here but declared elsewhere in the file:
//
// @Composable private fun Card(content: @Composable ColumnScope.() -> Unit)
// @Composable private fun CardTitle(s: String)
// @Composable private fun ColumnScope.ConnectCardBody(stats: WaviclesStats?, datum: WvDatum?, manager: ClipboardManager, state: MutableState<Boolean>)
// fun pct(bps: Int): String
@Composable
private fun HowItWorksCard(stats: WaviclesStats?) {
    // Three fixed paragraphs. Only the first varies, depending on whether both fee values are
    // known.
    Card {
        CardTitle(stringResource(R.string.wav_how_title))
        val own = ownFeeBps(stats)
        val house = houseFeeBps(stats)
        val head = if (own != null && house != null)
            // The miners' part is whatever is left of 10000 basis points after the own fee. An own
            // fee of 200 gives pct(9800) = "98%" beside "2%".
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
    // remember keeps the flag across recompositions while this card stays composed. It starts
    // false and is handed down as the copied flag, so after one copy the button keeps its copied
    // look until the card leaves composition.
    val revealed = remember { mutableStateOf(false) }

    // Prefer the registry's DATUM gateway when it has a pubkey,
    // falling back to the datum from the pool stats.
    val datum = Stratum.Pool.WAVICLES.datumGateway?.let {
        // The registry entry is used only when its pubkey is non-blank, and is then rebuilt as a
        // WvDatum from its host, port and pubkey. Otherwise the stats datum is used; if that is
        // null too, the body shows the no-config text.
        it.pubkey?.takeIf { key -> key.isNotBlank() }?.let { _ -> WvDatum(it.host, it.port, it.pubkey) }
    } ?: stats?.pool?.datum

    Card {
        ConnectCardBody(stats, datum, clipboard, revealed)
    }
}

// Content of the connect card: the own-instance DATUM config with its copy
// button, followed by the house pool's stratum fields.
@Composable
private fun ColumnScope.ConnectCardBody(
    stats: WaviclesStats?,
    datum: WvDatum?,
    clipboard: ClipboardManager,
    wavCopiedConfig: MutableState<Boolean>,
) {
    // Two sections follow: the own instance, with either a config block or the no-config text,
    // then the house instance with its three fields.
    CardTitle(stringResource(R.string.wav_connect_title))
    // Own instance.
    Text(
        stringResource(R.string.wav_connect_own_title), color = PyTheme.fg,
        style = PyType.mono(12f).copy(fontWeight = FontWeight.SemiBold),
    )
    Spacer(Modifier.height(4.dp))
    // The fee wording is used when ownFeeBps yields a value; otherwise the plain body text shows.
    Text(
        ownFeeBps(stats)?.let { stringResource(R.string.wav_connect_own_body_fee, pct(it)) }
            ?: stringResource(R.string.wav_connect_own_body),
        color = PyTheme.muted, style = PyType.mono(10f),
    )
    Spacer(Modifier.height(8.dp))
    // The config is built only when host, port and a non-blank pubkey are all present; any one
    // missing switches to the no-config text. After the null checks, datum is smart-cast, so its
    // fields are read directly.
    if (datum?.host != null && datum.port != null && !datum.pubkey.isNullOrBlank()) {
        // The string is a "datum" member with its object, not a standalone JSON document. Host and
        // pubkey go in quoted, the port goes in unquoted as a number, and the three flags are
        // fixed to true.
        val config = """"datum": {
  "pool_host": "${datum.host}",
  "pool_port": ${datum.port},
  "pool_pubkey": "${datum.pubkey}",
  "pool_pass_workers": true,
  "pool_pass_full_users": true,
  "pooled_mining_only": true
}"""
        Text(
            config,
            modifier = Modifier.fillMaxWidth()
                .background(PyTheme.surface2, RoundedCornerShape(8.dp))
                .border(1.dp, PyTheme.line, RoundedCornerShape(8.dp))
                .padding(10.dp),
            color = PyTheme.uvBright, style = PyType.num(9f, FontWeight.Normal),
        )
        Spacer(Modifier.height(8.dp))
        // Reading value here subscribes this composable to the flag. Setting it in the click
        // handler therefore recomposes the button into its copied label and live-coloured border.
        val copied = wavCopiedConfig.value
        Text(
            text = stringResource(if (copied) R.string.wav_copied else R.string.wav_copy_config),
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, if (copied) PyTheme.live else PyTheme.line2, RoundedCornerShape(9.dp))
                .clickableNoRipple {
                    Haptics.tap()
                    clipboard.setText(AnnotatedString(config))
                    wavCopiedConfig.value = true
                }
                .padding(vertical = 10.dp),
            color = if (copied) PyTheme.live else PyTheme.uvBright,
            style = PyType.mono(12f).copy(fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.wav_connect_own_notes), color = PyTheme.faint,
            style = PyType.mono(9f),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.wav_connect_decrypt), color = PyTheme.warn,
            style = PyType.mono(9f),
        )
    } else {
        Text(
            stringResource(R.string.wav_connect_no_config), color = PyTheme.faint,
            style = PyType.mono(10f),
        )
    }

    // House instance.
    Spacer(Modifier.height(16.dp))
    Text(
        stringResource(R.string.wav_connect_house_title), color = PyTheme.fg,
        style = PyType.mono(12f).copy(fontWeight = FontWeight.SemiBold),
    )
    Spacer(Modifier.height(4.dp))
    Text(
        houseFeeBps(stats)?.let {
            stringResource(R.string.wav_connect_house_body_fee, pct(it))
        } ?: stringResource(R.string.wav_connect_house_body),
        color = PyTheme.muted, style = PyType.mono(10f),
    )
    Spacer(Modifier.height(6.dp))
    // A null URL shows "—", which CopyField treats as nothing to copy.
    CopyField(stringResource(R.string.wav_field_url), Stratum.Pool.WAVICLES.hostPortURL ?: "—")
    CopyField(stringResource(R.string.wav_field_user), stringResource(R.string.wav_user_value))
    // Passing false hides the copy glyph for the password field.
    CopyField(stringResource(R.string.wav_field_password), stringResource(R.string.wav_password_value), false)
}

/**
 * Label above a one-line value cut with an ellipsis; the value takes the remaining width so the
 * copy glyph stays at the row's end.
 */
@Composable private fun CopyField(label: String, value: String, copyable: Boolean = true) {
    val clip = LocalClipboardManager.current
    Column(Modifier.padding(vertical = 3.dp)) {
        Text(
            label, color = PyTheme.faint, letterSpacing = 1.sp,
            style = PyType.mono(9f),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                value, color = PyTheme.uvBright, maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                style = PyType.num(11f, FontWeight.Normal),
            )
            // The glyph is hidden when copying is disabled or the value is the "—" placeholder, so
            // a missing URL offers no copy action.
            if (copyable && value != "—") {
                Text(
                    "⧉",
                    color = PyTheme.uvBright,
                    style = PyType.mono(14f),
                    modifier = Modifier
                        .clickableNoRipple {
                            Haptics.tap()
                            clip.setText(AnnotatedString(value))
                        }
                        .padding(start = 8.dp),
                )
            }
        }
    }
}

/**
 * The label takes all remaining width, pushing the value to the right edge in the caller's colour.
 */
@Composable private fun KvRow(label: String, value: String, color: Color) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label, color = PyTheme.faint, letterSpacing = 1.sp, modifier = Modifier.weight(1f),
            style = PyType.mono(10f),
        )
        Text(value, color = color, style = PyType.num(13f))
    }
}

// ── Helpers ─────

/** Basis points → human percent, trimming a trailing ".0" (0% shown as "0%", 6.5 as "6.5%"). */
fun pct(bps: Int): String {
    // Integer basis points are divided by 100.0, and the rint equality picks the format. For
    // example, 200 gives 2.0, shown as "2%", and 1234 gives 12.34, shown as "12.3%".
    val v = bps / 100.0
    return if (v == Math.rint(v)) String.format(java.util.Locale.US, "%.0f%%", v)
    else String.format(java.util.Locale.US, "%.1f%%", v)
}

/** Percent with two decimals; tiny positive values show as "<0.01%" rather than a misleading "0.00%". */
private fun fillLabel(p: Double): String =
    if (p > 0 && p < 0.01) "<0.01%" else String.format(java.util.Locale.US, "%.2f%%", p)

/** Sats → "0.00026725 BTC" (8 dp). */
private fun btc(sats: Long): String = String.format(java.util.Locale.US, "%.8f BTC", sats / 1e8)

/** Sats with thousands separators ("265,589,420"). */
private fun fmtSats(sats: Long): String = String.format(java.util.Locale.US, "%,d", sats)

/** Seconds → "30s" / "45m" / "6h" / "2d". */
private fun ago(sec: Long): String {
    // Negative input clamps to zero, and each unit is floored by integer division: 3700 becomes
    // "1h" and 172799 becomes "1d".
    val s = max(0L, sec)
    return when {
        s < 60 -> "${s}s"
        s < 3600 -> "${s / 60}m"
        s < 86400 -> "${s / 3600}h"
        else -> "${s / 86400}d"
    }
}

/**
 * Durations use exactly the rules of ago, so being connected for 5400 seconds reads "1h".
 */
private fun dur(sec: Long): String = ago(sec)

/** Mainnet payout identity (P2PKH '1…', P2SH '3…', bech32 'bc1…'), optional .worker suffix,
 *  length sanity. */
fun isPayoutIdentity(raw: String?): Boolean {
    if (raw == null) return false
    // Trimming comes before cutting, so leading spaces don't defeat the prefix test. Only the part
    // before the first dot is checked: "bc1qabcdefg.rig" becomes "bc1qabcdefg".
    val id = raw.trim().substringBefore('.')
    // Anything shorter than 8 characters is rejected even with a matching prefix, so "1abc" fails.
    if (id.length < 8) return false
    // Only the prefix and the length are checked. The bc1 test lowercases first, so "BC1…" also
    // passes.
    return id.startsWith("1") || id.startsWith("3") || id.lowercase().startsWith("bc1")
}
