/*
 * Polling Compose sections for four mining pools: WAVICLES, CHIRP, CAROUSEL and SV². Each public
 * section keeps its own remembered state and fills it through SectionPoll, whose load lambda runs
 * the pool's fetches inside a coroutineScope. The section sets its loaded flag only once those
 * fetches return. Every section then draws the same sequence: a subtitle, the loading or offline
 * line, a two-by-two KPI card, a status card for the user's tracked addresses, an ETA card, a
 * found-blocks list and a web link. Tracked addresses come from AddressStore, and CHIRP, CAROUSEL
 * and SV² take their found blocks from the shared ShaBlocksFeed, filtered by pool tag. WAVICLES
 * and CHIRP can also open a full-screen dialog that their own back handler closes.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.CarouselRing
import com.dalvitor.pyblock.data.model.CarouselStats
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.model.ChirpStats
import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.data.model.SV2Stats
import com.dalvitor.pyblock.data.model.SV2Worker
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.TrackedAddress
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.ui.screens.stats.VerifyDrawScreen
import com.dalvitor.pyblock.ui.screens.stats.WaviclesDetailScreen
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.shaCard
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Polls while the screen is resumed; a new refresh tick restarts the polling.
@Composable
private fun SectionPoll(periodMs: Long = 20_000, load: suspend () -> Unit) {
    // Collecting the tick as state makes each new value recompose this composable, and the changed
    // key below cancels the running effect and starts a new one.
    val tick by MiningModel.refreshTick.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the tick alone, so recompositions caused by other state leave the running poll
    // untouched.
    LaunchedEffect(tick) {
        // repeatOnLifecycle cancels the inner block when the lifecycle drops below RESUMED and
        // starts it again from scratch on the next resume, so no fetch runs while the screen is
        // paused.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The load lambda and period pass straight to pollSection; with the default periodMs
            // that is 20 seconds.
            pollSection(load, periodMs)
        }
    }
}

@Composable
private fun SectionStatus(loaded: Boolean, offline: Boolean, color: Color) {
    // Three outcomes: before the first load it shows the loading text in the pool colour, after it
    // the offline text in the danger colour when offline is true, and otherwise nothing at all.
    if (!loaded) Text(stringResource(R.string.shm_mining_loading),
        color = color, style = Sha.mono(10f))
    else if (offline) Text(stringResource(R.string.shm_mining_offline),
        color = Sha.danger, style = Sha.mono(10f))
}

@Composable
private fun SectionSubtitle(s: String) {
    // One line of dim 10-point mono text, used for each section's pool description and fee line.
    Text(s, color = Sha.ppDim, style = Sha.mono(10f))
}

@Composable
private fun StatusCard(badge: Pair<String, Color>? = null, content: @Composable () -> Unit) {
    // The shared card frame: a header row with the status title, then the caller's content, all
    // spaced 10 dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .shaCard(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShaLine(
                stringResource(R.string.shm_mining_my_status),
                Sha.mono(11f, FontWeight.ExtraBold),
                Sha.ppDim, letterSpacing = 2.5.sp, fraction = 0.6f,
            )
            // With a null badge the header holds only the title. Otherwise the badge's first value
            // is drawn as a small pill on its second, the colour.
            if (badge != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    badge.first,
                    style = Sha.mono(8f, FontWeight.ExtraBold),
                    color = Sha.bg, letterSpacing = 1.sp, maxLines = 1,
                    modifier = Modifier
                        .background(badge.second, Sha.shape)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                )
            }
        }
        content()
    }
}

// Lists up to eight found blocks; when there are none, shows a placeholder that depends on the connection state.
@Composable
private fun FoundBlocksCard(title: String, blocks: List<FoundBlock>, connected: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The block count goes beside the title only when the list has entries, so an empty list
        // gets a bare title.
        MiningTitle(title, if (blocks.isEmpty()) null else stringResource(R.string.shm_stats_blocks_count, blocks.size))
        if (blocks.isEmpty()) {
            Text(
                if (connected) stringResource(R.string.shm_mining_no_blocks) else "—",
                color = Sha.faint,
                style = Sha.mono(10f),
            )
        } else {
            // Only the first eight entries of the list are shown, in the order the caller passed
            // them.
            blocks.take(8).forEach { FeedBlockRow(it) }
        }
    }
}

/**
 * Returns an empty string when the pool has no fee display. Otherwise it returns " · " plus the
 * fee text from the caller's formatter, ready to append to a subtitle.
 */
private fun feeSuffix(pool: Stratum.Pool, fee: (String) -> String): String =
    pool.feeDisplay?.let { " · ${fee(it)}" } ?: ""

/**
 * Locale.US keeps the decimal point a dot whatever the device locale. For example 12.3456 formats
 * as "12.35%".
 */
private fun pct2(value: Double): String = String.format(Locale.US, "%.2f%%", value)

// ===== WAVICLES ======================================================================

@Composable
fun WaviclesSection(openMiner: () -> Unit) {
    // The pool accent colour, used for the hashrate KPI, the status line, the ETA card and the web
    // link.
    val ac = PyPool.wavicles
    // All four holders are remembered, so they survive recomposition and start over when the
    // section leaves composition.
    val stats = remember { mutableStateOf<WaviclesStats?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    val addresses = AddressStore.addresses.collectAsState()
    val detailOpen = remember { mutableStateOf(false) }

    // The default 20-second period applies. loaded turns true only after loadWavicles returns, so
    // the loading text lasts until the first pass ends.
    SectionPoll {
        coroutineScope { loadWavicles(stats, offline) }
        loaded.value = true
    }

    val s = stats.value
    // Converts the pool rate from GH/s to TH/s. For example 2500.0 becomes 2.5, and with no stats
    // the value stays null.
    val poolTh = s?.hashrate?.poolGhs?.let { it / 1000.0 }

    // An absent block list becomes an empty list, so the ETA pair, the block list and its sort
    // need no null checks.
    val mineable = s?.blocks.orEmpty()
    // Highest block with a known height, as (height, timestamp) for the ETA card.
    val latest = mineable.filter { it.height != null }.maxByOrNull { it.height ?: 0 }
        ?.let { (it.height ?: 0) to it.ts }

    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(22.dp)) {
        // Subtitle — fees from the configured endpoints, falling back to the pool stats; shown only when both are known.
        val datFee = Stratum.Pool.WAVICLES.datumGateway?.feeBps ?: s?.pool?.feeBps
        val strFee = Stratum.Pool.WAVICLES.endpoint?.feeBps ?: s?.pool?.stratumFeeBps
        // The fee-bearing subtitle needs both values. If either is null, the plain subtitle is
        // shown.
        SectionSubtitle(
            if (datFee != null && strFee != null) {
                stringResource(R.string.shm_wavicles_subtitle_fees, PoolDirectory.pct(datFee), PoolDirectory.pct(strFee))
            } else {
                stringResource(R.string.shm_wavicles_subtitle)
            }
        )

        // The offline flag is written by loadWavicles rather than derived from null stats, as the
        // other sections do.
        SectionStatus(loaded.value, offline.value, ac)
        // Each Pair fills one KPI row, left and right. Every cell shows "—" while its value is
        // missing.
        MiningKpiCard(listOf(
            @Composable { m: Modifier ->
                MiningStat(MiningUnits.th(poolTh), stringResource(R.string.shm_wavicles_kpi_hashrate), ac, modifier = m)
            } to
                @Composable { m: Modifier ->
                MiningStat("${s?.gateways ?: "—"}", stringResource(R.string.shm_wavicles_kpi_gateways), Sha.fg, alignEnd = true, modifier = m)
            },
            @Composable { m: Modifier ->
                MiningStat(s?.window?.identities?.toString() ?: "—", stringResource(R.string.shm_wavicles_kpi_in_window), Sha.fg, modifier = m)
            } to
                @Composable { m: Modifier ->
                MiningStat(s?.blocks?.size?.toString() ?: "—", stringResource(R.string.shm_wavicles_kpi_blocks), Sha.fg, alignEnd = true, modifier = m)
            },
        ))

        // The status card shows the tracked-address count or a setup link, up to three solved
        // blocks, and a footer with the window size and listening uptime.
        StatusCard {
            ListenerCount(
                addresses.value,
                stringResource(R.string.shm_mining_your_device),
                stringResource(R.string.shm_mining_go_setup),
                ac,
                onSetup = openMiner,
            )
            val current = stats.value
            // Reads the state again and keeps only blocks with a height, so each FoundRow gets a
            // real number. Blocks with no height are left out here.
            val found = current?.blocks.orEmpty().filter { it.height != null }
            if (found.isEmpty()) {
                Text(
                    if (loaded.value) stringResource(R.string.shm_mining_no_solved) else "—",
                    color = Sha.faint,
                    style = Sha.mono(10f),
                )
            } else {
                // Takes the first three in the order the stats list them, with no sort. The finder
                // is masked, or left blank when unknown.
                found.take(3).forEach { b ->
                    FoundRow(b.height ?: 0, b.ts, detail = b.finder?.let(MiningUnits::mask) ?: "")
                }
            }
            // Both footer values fall back to "—" while stats are absent. The identity count is
            // turned into a string before it is formatted.
            Text(
                stringResource(R.string.shm_wavicles_footer_note, "${current?.window?.identities ?: "—"}", current?.listening?.let(MiningUnits::uptime) ?: "—"),
                color = Sha.faint,
                style = Sha.mono(10f),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The ETA card gets the TH/s rate and the highest known block. For heights 900, 905 and
        // null, the null is dropped and the pair is 905 with its timestamp.
        MiningEtaCard(poolTh, latest, ac)

        // Blocks this pool has mined — masked finders, newest first.
        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
            MiningTitle(stringResource(R.string.shm_mining_blocks_by, "WAVICLES"))
            // Sorts newest first by height. A block without a height sorts as 0, so it falls to
            // the end.
            val rows = mineable.sortedByDescending { it.height ?: 0 }
            if (rows.isEmpty()) {
                Text(
                    if (loaded.value) stringResource(R.string.shm_mining_no_blocks) else "—",
                    color = Sha.faint,
                    style = Sha.mono(10f),
                )
            } else {
                // The sub line is the coinbase value less the pool's sats, never below zero. For
                // example 312,600,000 − 1,000,000 gives 311,600,000. A null poolSats counts as 0,
                // and a null coinbase leaves the sub line out.
                rows.take(8).forEach { b ->
                    MiningBlockRow(
                        height = b.height,
                        line = b.finder?.let(MiningUnits::mask) ?: "—",
                        sub = b.coinbaseValue?.let { MiningUnits.btc(max(0L, it - (b.poolSats ?: 0L))) },
                        timestamp = b.ts,
                    )
                }
            }
        }

        // The pool's full detail: window, gateways, blocks and how to connect.
        MiningQuietRow(null, stringResource(R.string.stats_pool_stats)) { detailOpen.value = true }

        PoolWebLink("wavicles.php", ac)
    }
    // The detail dialog is drawn after the Column, so it shows on top of the section whenever the
    // flag is set.
    if (detailOpen.value) {
        // usePlatformDefaultWidth = false lets the dialog fill the screen width instead of the
        // platform's default dialog width.
        Dialog(onDismissRequest = { detailOpen.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Back closes the dialog the same way as dismissing it, so both paths clear the same
            // flag.
            BackHandler { detailOpen.value = false }
            Box(Modifier.fillMaxSize().background(Sha.bg)) {
                WaviclesDetailScreen(onBack = { detailOpen.value = false })
            }
        }
    }
}

/**
 * Per-address WAVICLES window view, with three early exits: no tracked address shows the track
 * prompt, a missing window shows the no-data text or "—", and no matching address shows a note.
 */
@Composable
private fun waviclesSectionContent(
    accent: Color,
    onAddAddress: () -> Unit,
    trackedAddresses: State<List<TrackedAddress>>,
    waviclesStats: MutableState<WaviclesStats?>,
    waviclesNoData: MutableState<Boolean>,
) {
    val addrs = trackedAddresses.value
    if (addrs.isEmpty()) {
        MiningTrackPrompt(accent, onAddAddress)
        return
    }
    // A null window returns early, so every statement below can rely on window data being present.
    val w = waviclesStats.value?.window
    if (w == null) {
        Text(
            if (waviclesNoData.value) stringResource(R.string.shm_stats_no_data) else "—",
            color = Sha.faint, style = Sha.mono(10f),
        )
        return
    }
    val miners = waviclesStats.value?.window?.miners ?: emptyList()
    // Match each tracked address to the window entry whose identity is the masked address.
    val rows = addrs.mapNotNull { a ->
        val m = miners.filter { it.identity == MiningUnits.mask(a.address) }
        // An address is kept only when exactly one window identity equals its masked form. No
        // match or an ambiguous match drops it.
        if (m.size == 1) a.address to m[0] else null
    }
    // Every address unmatched: this text replaces the whole per-address list.
    if (rows.isEmpty()) {
        MiningNote(stringResource(R.string.shm_mining_wav_not_in_window))
        return
    }
    rows.forEach { (address, m) ->
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(MiningUnits.mask(address), color = Sha.ppDim,
                style = Sha.mono(9f, FontWeight.ExtraBold))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                MiningStat(m.sharePercent?.let { pct2(it) } ?: "—",
                    stringResource(R.string.shm_mining_share_window), accent, valueSize = 18f,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                MiningStat(m.payoutSats?.let { MiningUnits.btc(maxOf(0L, it)) } ?: "—",
                    stringResource(R.string.shm_mining_if_block_now), Sha.fg,
                    alignEnd = true, valueSize = 14f, modifier = Modifier.weight(1f))
            }
            // lastShareS is taken as seconds since the last share: the shown time is now minus
            // that many seconds. The colour is ok under 600 seconds and warn from 600 on.
            m.lastShareS?.let { l ->
                MiningRow(stringResource(R.string.shm_mining_last_share),
                    MiningUnits.date(System.currentTimeMillis() / 1000.0 - l),
                    if (l < 600L) Sha.ok else Sha.warn)
            }
            // Warns when payable is explicitly false or the reason is "BelowMinimum". A null
            // payable alone shows no warning.
            if (m.payable == false || m.unpaidReason == "BelowMinimum") {
                MiningNote(stringResource(R.string.shm_wavicles_below_min), Sha.warn)
            }
        }
    }
}

/**
 * CHIRP section: pool stats and the miner list from the poll, the shared blocks feed tagged
 * "chirp", and a verify-the-draw dialog that gets the miner list.
 */
@Composable
fun ChirpSection(openMiner: () -> Unit) {
    val chirpColor = PyPool.chirp
    val statsState = remember { mutableStateOf<ChirpStats?>(null) }
    val minersState = remember { mutableStateOf<List<ChirpMiner>?>(null) }
    val stats = statsState.value
    // A null miner list, before the first load, is read as empty, so the filters and lookups below
    // work unchanged.
    val miners = minersState.value.orEmpty()
    var loaded by remember { mutableStateOf(false) }
    var verifyOpen by remember { mutableStateOf(false) }
    val wallet by AddressStore.addresses.collectAsState()
    val feedBlocks by ShaBlocksFeed.blocks.collectAsState()
    val feedLoaded by ShaBlocksFeed.loaded.collectAsState()
    // Uses the default period. loadChirpData writes both holders, and loaded is set only after the
    // coroutineScope has waited for its work.
    SectionPoll {
        // Stats, miners, chain info and the shared blocks feed; a failed fetch keeps what was shown.
        coroutineScope { loadChirpData(statsState, minersState) }
        // Set after the loads, whether or not they succeeded.
        loaded = true
    }
    // Only feed entries tagged "chirp" are kept. Their first entry feeds the ETA card.
    val blocks = ShaBlocksFeed.of(feedBlocks, listOf("chirp"))
    val eligible = miners.filter { it.eligible }
    // Sum of the eligible miners' weights, the denominator of each miner's slice. It is 0.0 when
    // no miner is eligible.
    val total = eligible.sumOf { it.weight }
    // Formatting the resource with the literal "%s" keeps a placeholder, which feeSuffix's lambda
    // then replaces with the pool's fee text.
    val fee = stringResource(R.string.shm_mining_fee, "%s")
    Column(
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The fee suffix is empty when the pool has no fee display, leaving just the description.
        SectionSubtitle(stringResource(R.string.shm_mining_chirp_sub) + feeSuffix(Stratum.Pool.CHIRP, { fee.replace("%s", it) }))
        // Offline means a load has finished but stats are still null. Before the first load, the
        // loading text shows instead.
        SectionStatus(loaded = loaded, offline = loaded && stats == null, color = chirpColor)
        
        // KPIs
        MiningKpiCard(rows = listOf(
            @Composable { m: Modifier -> chirpRateCard(chirpColor, stats, m) } to @Composable { m: Modifier ->
                MiningStat(stats?.workers?.toString() ?: "—", stringResource(R.string.shm_chirp_stat_workers), Sha.fg, true, modifier = m)
            },
            @Composable { m: Modifier ->
                MiningStat(stats?.blocks?.toString() ?: "—", stringResource(R.string.shm_chirp_stat_blocks), Sha.fg, modifier = m)
            } to @Composable { m: Modifier ->
                MiningStat(stats?.candidates?.toString() ?: "—", stringResource(R.string.shm_chirp_stat_candidates), Sha.ppDim, true, modifier = m)
            }
        ))
        
        // Status
        val mine = wallet.mapNotNull { w -> miners.find { it.address == w.address } }
        // mine holds the miners whose address matches a tracked one, in tracked-address order.
        // Tracked addresses not in the list are skipped.
        val eligibleText = stringResource(R.string.shm_chirp_status_eligible)
        val notYetText = stringResource(R.string.shm_chirp_status_not_yet)
        // The badge shows only with exactly one tracked miner: eligible in the ok colour,
        // otherwise the not-yet text in warn. With none or several there is no badge, and each row
        // shows its own label.
        val status = when (mine.size) {
            1 -> if (mine[0].eligible) eligibleText to Sha.ok else notYetText to Sha.warn
            else -> null
        }
        // The labels are resolved here and passed down, so the badge and the per-row labels use
        // the same strings.
        StatusCard(status) {
            chirpStatusContent(chirpColor, openMiner, mine, wallet, loaded, total, eligibleText, notYetText, stats)
        }
        
        // ETA
        MiningEtaCard(stats?.hashrate, blocks.firstOrNull()?.let { it.height to it.timestamp?.toDouble() }, chirpColor)
        
        // Blocks
        FoundBlocksCard(stringResource(R.string.shm_mining_blocks_by, "CHIRP"), blocks, feedLoaded)
        
        // Verify
        MiningQuietRow(null, stringResource(R.string.shm_chirp_verify_the_draw)) { verifyOpen = true }
        
        // Each section ends with a link to its own pool page in the accent colour.
        PoolWebLink("chirp.php", chirpColor)
    }
    // The verify dialog gets the same miner list the section shows, including miners that are not
    // eligible.
    if (verifyOpen) {
        Dialog(onDismissRequest = { verifyOpen = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            BackHandler { verifyOpen = false }
            Box(Modifier.fillMaxSize().background(Sha.bg)) {
                VerifyDrawScreen(miners, onBack = { verifyOpen = false })
            }
        }
    }
}

/**
 * CAROUSEL section: pool stats plus the supplier rotation ring from one load, and feed blocks
 * tagged "carousel" or "tmpl". Unlike the other sections it takes no setup callback.
 */
@Composable
fun CarouselSection() {
    val accent = PyPool.carousel
    var stats by remember { mutableStateOf<CarouselStats?>(null) }
    var ring by remember { mutableStateOf<CarouselRing?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val shaBlocks by ShaBlocksFeed.blocks.collectAsState()
    val shaLoaded by ShaBlocksFeed.loaded.collectAsState()
    // loadCarouselData reports through the two setter lambdas, which write this section's
    // delegated state. loaded follows once the scope completes.
    SectionPoll {
        coroutineScope {
            loadCarouselData(
                setRing = { ring = it },
                setStats = { stats = it })
        }
        loaded = true
    }
    // Keeps feed blocks carrying either of the two tags. The first of them drives the ETA card.
    val blocks = ShaBlocksFeed.of(shaBlocks, listOf("carousel", "tmpl"))
    // Fee template with a "%s" placeholder, filled in by feeSuffix.
    val fee = stringResource(R.string.shm_mining_fee, "%s")
    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        SectionSubtitle(
            stringResource(R.string.shm_mining_carousel_sub) +
                feeSuffix(Stratum.Pool.CAROUSEL) { fee.replace("%s", it) }
        )
        // Offline is judged on stats alone. A missing ring only changes the now-mining card.
        SectionStatus(
            loaded = loaded,
            offline = loaded && stats == null,
            color = accent
        )
        MiningKpiCard(
            listOf(
                Pair(
                    { m: Modifier ->
                        MiningStat(
                            MiningUnits.th(stats?.hashrateTh),
                            stringResource(R.string.shm_mining_hashrate),
                            accent,
                            true,
                            modifier = m
                        )
                    },
                    { m: Modifier ->
                        MiningStat(
                            stats?.miners?.toString() ?: "—",
                            stringResource(R.string.shm_mining_miners),
                            Sha.fg,
                            true,
                            modifier = m
                        )
                    }
                ),
                Pair(
                    { m: Modifier ->
                        MiningStat(
                            stats?.suppliers?.toString() ?: "—",
                            stringResource(R.string.shm_mining_suppliers_publishing),
                            Sha.fg,
                            modifier = m
                        )
                    },
                    { m: Modifier ->
                        MiningStat(
                            MiningUnits.sci(stats?.bestdiff),
                            stringResource(R.string.shm_mining_best_diff),
                            Sha.ppDim,
                            true,
                            modifier = m
                        )
                    }
                )
            )
        )
        Column(
            modifier = Modifier.fillMaxWidth().shaCard(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            MiningTitle(stringResource(R.string.shm_carousel_now_mining))
            // The first rotation slot is the supplier being mined now. A missing ring gives no
            // slots.
            val slots = ring?.rotations.orEmpty()
            // Without a current slot the card shows the no-data text after loading, or "—" before.
            val current = slots.firstOrNull()
            if (current != null) {
                ShaLine(
                    text = current.supplier,
                    style = Sha.mono(16f, FontWeight.ExtraBold),
                    color = Sha.hero,
                    fraction = 0.6f
                )
                // Up to four upcoming suppliers follow the current one, joined with " · ". With no
                // later slots the note is left out.
                val upcoming = slots.drop(1).take(4)
                if (upcoming.isNotEmpty())
                    MiningNote(
                        stringResource(
                            R.string.shm_mining_then,
                            upcoming.joinToString(" · ") { it.supplier })
                    )
            } else
                Text(
                    text =
                        if (loaded) stringResource(R.string.shm_stats_no_data)
                        else "—",
                    color = Sha.faint,
                    style = Sha.mono(10f)
                )
        }
        // The CAROUSEL status card always shows the same fixed text, with no badge and no
        // per-address data.
        StatusCard {
            Text(stringResource(R.string.shm_carousel_status))
        }
        // The hashrate is already in TH/s, and the last block is the first tagged feed entry with
        // its timestamp as a Double.
        MiningEtaCard(
            stats?.hashrateTh,
            blocks.firstOrNull()?.let { it.height to it.timestamp?.toDouble() },
            accent
        )
        FoundBlocksCard(
            stringResource(R.string.shm_mining_blocks_by, "CAROUSEL"),
            blocks,
            shaLoaded
        )
        PoolWebLink("carousel.php", accent)
    }
}

// ── SV² ───────────────────────────────────────────────────────────────────────

@Composable
fun SV2Section(openMiner: () -> Unit) {
    // SV² section: pool stats and the worker list, fetched side by side, matched against tracked
    // addresses, with found blocks from the feed tagged "sv2".
    val color = PyPool.sv2
    var stats by remember { mutableStateOf<SV2Stats?>(null) }
    var workers by remember { mutableStateOf<List<SV2Worker>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    val addresses by AddressStore.addresses.collectAsState()
    val blocks by ShaBlocksFeed.blocks.collectAsState()
    val feedLoaded by ShaBlocksFeed.loaded.collectAsState()

    // Uses the default 20-second period.
    SectionPoll {
        coroutineScope {
            // The two launches run at the same time. A null stats result makes the offline line
            // show.
            launch { stats = ApiClient.sv2PoolStats() }
            // A null response or missing miners list becomes an empty list, which replaces
            // whatever workers were shown before.
            launch { workers = ApiClient.sv2Workers()?.miners.orEmpty() }
        }
        // coroutineScope returns only after both launches finish, so loaded is set after both
        // fetches.
        loaded = true
    }

    // The filtered feed feeds both the ETA card and the found-blocks list below, so the two always
    // agree.
    val foundSv2 = ShaBlocksFeed.of(blocks, listOf("sv2"))
    // "%s" is filled in with the pool's fee by feeSuffix
    val fee = stringResource(R.string.shm_mining_fee, "%s")

    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        SectionSubtitle(stringResource(R.string.shm_mining_sv2_sub) + feeSuffix(Stratum.Pool.SV2) { fee.replace("%s", it) })

        // Same offline rule as CHIRP and CAROUSEL: loaded and stats still null.
        SectionStatus(loaded, loaded && stats == null, color)

        MiningKpiCard(listOf(
            Pair(
                { m: Modifier -> MiningStat(MiningUnits.th(stats?.hashrate), stringResource(R.string.shm_mining_hashrate), color, modifier = m) },
                { m: Modifier -> MiningStat(stats?.workers?.toString() ?: "—", stringResource(R.string.shm_sv2_stat_workers), Sha.fg, alignEnd = true, modifier = m) },
            ),
            Pair(
                { m: Modifier -> MiningStat(stats?.blocks?.toString() ?: "—", stringResource(R.string.shm_sv2_stat_blocks), Sha.fg, modifier = m) },
                { m: Modifier -> MiningStat(MiningUnits.sci(stats?.bestdiff), stringResource(R.string.shm_mining_best_diff), Sha.ppDim, alignEnd = true, modifier = m) },
            ),
        ))

        // Workers of the tracked addresses
        val visibleRows = addresses.mapNotNull { tracked ->
            workers.firstOrNull { it.address == tracked.address }
        }
        // visibleRows takes, for each tracked address in order, the first worker with that
        // address. Addresses with no worker are left out.
        StatusCard {
            when {
                // No matches: the empty text after loading, or the loading text before, plus a
                // button that opens the miner setup.
                visibleRows.isEmpty() -> {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            if (loaded) stringResource(R.string.empty_leaderboard)
                            else stringResource(R.string.shm_mining_loading),
                            color = Sha.ppDim,
                            fontSize = 13.sp,
                        )
                        MiningPrimaryButton(stringResource(R.string.shm_mining_open_miner)) { openMiner() }
                    }
                }
                else -> {
                    // The index is not used. Each worker's rows go straight into the status card's
                    // column.
                    visibleRows.forEachIndexed { _, w ->
                        SV2Row(w)
                    }
                }
            }
        }

        // ETA card
        MiningEtaCard(
            hashrate = stats?.hashrate,
            lastBlock = foundSv2.firstOrNull()?.let { b -> b.height to (b.timestamp?.toDouble()) },
            color = color,
        )

        // The list is marked connected once the feed has loaded, so its empty state then shows the
        // no-blocks text instead of "—".
        FoundBlocksCard(
            title = stringResource(R.string.shm_mining_blocks_by, "SV2"),
            blocks = foundSv2,
            connected = feedLoaded,
        )

        PoolWebLink("sv2.php", color)
    }
}

/**
 * A worker's rows: the header, then hashrate, best difficulty and block count, each from the
 * worker itself.
 */
@Composable
private fun SV2Row(w: SV2Worker) {
    // The masked address is upper-cased for the label. The validity text and its colour both come
    // from w.valid.
    MkRow(
        label = MiningUnits.mask(w.address).uppercase(),
        sub = if (w.valid) stringResource(R.string.shm_car_valid) else stringResource(R.string.shm_car_invalid),
        valid = w.valid,
    ) { PoolDotLabel(Stratum.Pool.SV2, MiningUnits.mask(w.address)) }
    // Each of these rows formats one field: hashrate through MiningUnits.th, best difficulty
    // through MiningUnits.sci, blocks as a plain integer.
    MiningRow(stringResource(R.string.shm_mining_hashrate), MiningUnits.th(w.hashrateTh))
    MiningRow(stringResource(R.string.shm_mining_best_diff), MiningUnits.sci(w.bestdiff))
    MiningRow(stringResource(R.string.shm_sv2_stat_blocks), w.blocks.toString())
}

/**
 * SV² hashrate tile reading pool stats from the holder. A null holder value goes to MiningUnits.th
 * as null.
 */
@Composable
private fun sv2HashrateStat(l: Color, health: MutableState<SV2Stats?>, modifier: Modifier) =
    MiningStat(MiningUnits.th(health.value?.hashrate), stringResource(R.string.shm_sv2_stat_hashrate), l, modifier = modifier)

/**
 * Per-worker SV² content. The checks run in order: no tracked address shows the track prompt, then
 * no workers shows a not-connected note or "—", and otherwise every worker given is listed.
 */
@Composable
private fun sv2Content(
    l: Color,
    onOpenTrackers: () -> Unit,
    workers: List<SV2Worker>,
    tracked: State<List<TrackedAddress>>,
    notConnected: MutableState<Boolean>,
) {
    when {
        tracked.value.isEmpty() -> MiningTrackPrompt(l, onOpenTrackers)
        // The not-connected text appears only when the flag is set, so an empty list before that
        // shows just "—".
        workers.isEmpty() -> MiningNote(
            text = if (notConnected.value) stringResource(R.string.shm_mining_sv2_not_connected) else "—")
        else -> workers.forEach { w ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(MiningUnits.mask(w.address), color = Sha.ppDim, style = Sha.mono(9f, FontWeight.ExtraBold))
                Row(horizontalArrangement = Arrangement.Start) {
                    MiningStat(MiningUnits.th(w.hashrate), stringResource(R.string.shm_mining_hashrate),
                        l, modifier = Modifier.weight(1f), valueSize = 18f)
                    Spacer(Modifier.width(8.dp))
                    MiningStat(w.workers.toString(), stringResource(R.string.shm_mining_workers),
                        Sha.fg, true, 18f, Modifier.weight(1f))
                }
                // Share and best-difficulty rows appear only when the worker has those values. The
                // share goes through pct2, for example 3.5 becomes "3.50%".
                w.sharePct?.let { MiningRow(stringResource(R.string.shm_mining_share_pool), "${pct2(it)}") }
                w.bestDiff?.let { MiningRow(stringResource(R.string.shm_mining_best_diff), MiningUnits.sci(it)) }
            }
        }
    }
}

// Readers and writers of the sections' state holders.
private fun pollCount(trigger: State<Int>) = trigger.value

/**
 * Writing value on a MutableState schedules recomposition of anything that read it. The other
 * setters below work the same way for their own holder types.
 */
private fun setWaviclesStats(holder: MutableState<WaviclesStats?>, value: WaviclesStats?) { holder.value = value }

private fun waviclesTracked(holder: androidx.compose.runtime.State<List<TrackedAddress>>) = holder.value

private fun setChirpStats(holder: MutableState<ChirpStats?>, value: ChirpStats?) { holder.value = value }

private fun setChirpMiners(holder: MutableState<List<ChirpMiner>>, value: List<ChirpMiner>) { holder.value = value }

private fun chirpTracked(holder: androidx.compose.runtime.State<List<TrackedAddress>>) = holder.value

private fun chirpFoundBlocks(holder: androidx.compose.runtime.State<List<FoundBlock>>) = holder.value

private fun chirpActive(holder: androidx.compose.runtime.State<Boolean>) = holder.value

private fun setCarouselStats(holder: MutableState<CarouselStats?>, value: CarouselStats?) { holder.value = value }

private fun setCarouselRing(holder: MutableState<CarouselRing?>, value: CarouselRing?) { holder.value = value }

private fun carouselFoundBlocks(holder: androidx.compose.runtime.State<List<FoundBlock>>) = holder.value

private fun carouselActive(holder: androidx.compose.runtime.State<Boolean>) = holder.value

private fun setSv2Stats(holder: MutableState<SV2Stats?>, value: SV2Stats?) { holder.value = value }

private fun setSv2Workers(holder: MutableState<List<SV2Worker>>, value: List<SV2Worker>) { holder.value = value }

private fun sv2Tracked(holder: androidx.compose.runtime.State<List<TrackedAddress>>) = holder.value

private fun sv2FoundBlocks(holder: androidx.compose.runtime.State<List<FoundBlock>>) = holder.value

private fun sv2Active(holder: androidx.compose.runtime.State<Boolean>) = holder.value

/**
 * A true value here makes sv2Content show the not-connected note instead of "—" when there are no
 * workers.
 */
private fun setSv2NotConnected(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

private fun sv2Workers(holder: MutableState<List<SV2Worker>>) = holder.value

private fun sv2Stats(holder: MutableState<SV2Stats?>) = holder.value

private fun sv2NotConnected(holder: MutableState<Boolean>) = holder.value

// Entry points that re-invoke each composable on recomposition.
@Composable
private fun rerunChirpSection(onOpenTrackers: () -> Unit) { ChirpSection(onOpenTrackers) }

/**
 * The third parameter is passed on as FoundBlocksCard's connected flag.
 */
@Composable
private fun rerunFoundBlocksCard(
    coin: String,
    blocks: List<FoundBlock>,
    expanded: Boolean,
) { FoundBlocksCard(coin, blocks, expanded) }

@Composable
private fun rerunSv2Section(onOpenTrackers: () -> Unit) { SV2Section(onOpenTrackers) }

@Composable
private fun rerunSectionPoll(intervalMs: Long, action: suspend () -> Unit) { SectionPoll(intervalMs, action) }

/**
 * The arguments pass through in order: the first becomes SectionStatus's loaded flag and the
 * second its offline flag.
 */
@Composable
private fun rerunSectionStatus(exceptionIf: Boolean, addressIf: Boolean, color: Color) { SectionStatus(exceptionIf, addressIf, color) }

@Composable
private fun rerunSectionSubtitle(text: String) { SectionSubtitle(text) }

/**
 * The badge type is non-null here, so a card drawn through this entry always has a badge pill.
 */
@Composable
private fun rerunStatusCard(badge: Pair<String, Color>, content: @Composable () -> Unit) { StatusCard(badge, content) }

@Composable
private fun rerunWaviclesSection(onOpenTrackers: () -> Unit) { WaviclesSection(onOpenTrackers) }

/** The tracked addresses the status card follows, or a link to track one when there are none. */
@Composable
private fun ListenerCount(
    addresses: List<TrackedAddress>,
    label: String,
    setupLabel: String,
    color: Color,
    onSetup: () -> Unit,
) {
    // The label takes the free width on the left. The right side holds either the setup link or
    // the address count.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ShaLine(label.uppercase(), Sha.mono(8f), Sha.faint, Modifier.weight(1f), letterSpacing = 1.sp, fraction = 0.6f)
        // With no tracked address, the accent text is a tappable link marked with the Button role
        // for accessibility. It gives a haptic tap before calling onSetup.
        if (addresses.isEmpty()) {
            Text(
                setupLabel, color = color, style = Sha.mono(9f, FontWeight.ExtraBold), letterSpacing = 1.sp,
                modifier = Modifier.semantics { role = Role.Button }.clickableNoRipple { Haptics.tap(); onSetup() },
            )
        } else {
            // The count is just the number of tracked addresses passed in, whether or not the pool
            // has data for them.
            Text(addresses.size.toString(), color = color, style = Sha.mono(11f, FontWeight.ExtraBold))
        }
    }
}

/** One block the pool solved, on one line: height, [detail] (the finder) and when. */
@Composable
private fun FoundRow(height: Int, ts: Double?, detail: String) {
    // Height, detail and time on one line.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("#$height", color = Sha.pp, style = Sha.mono(10f, FontWeight.ExtraBold))
        Spacer(Modifier.width(8.dp))
        // The detail takes the width left over and is cut to one line, so a long finder cannot
        // push the time out of the row.
        Text(detail, color = Sha.ppDim, style = Sha.mono(9f), maxLines = 1, modifier = Modifier.weight(1f))
        Text(MiningUnits.date(ts), color = Sha.faint, style = Sha.mono(8f), maxLines = 1)
    }
}

/** The CHIRP pool's hashrate tile. */
@Composable
private fun chirpRateCard(color: Color, stats: ChirpStats?, modifier: Modifier) =
    MiningStat(MiningUnits.th(stats?.hashrate), stringResource(R.string.shm_chirp_stat_hashrate), color, modifier = modifier)

/**
 * The CHIRP status card's body: a prompt to track an address, a note while none of them is in the
 * draw, or for each tracked miner its slice of the eligible weight, its payout if a block were
 * found now, and its tenure and power against the pool's floor.
 */
@Composable
private fun chirpStatusContent(
    color: Color,
    openMiner: () -> Unit,
    mine: List<ChirpMiner>,
    tracked: List<TrackedAddress>,
    loaded: Boolean,
    total: Double,
    eligibleText: String,
    notYetText: String,
    stats: ChirpStats?,
) {
    // The branches run in order: no tracked address, then no tracked miner in the list, then one
    // block per miner.
    when {
        tracked.isEmpty() -> MiningTrackPrompt(color, openMiner)
        // Shows "—" until the first load completes, then the no-shares text.
        mine.isEmpty() -> {
            MiningNote(if (loaded) stringResource(R.string.shm_chirp_no_shares_yet) else "—")
        }
        else -> {
            mine.forEach { m ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The address and eligibility header appears only with several miners. With
                    // one, the card's badge already shows the status.
                    if (mine.size > 1) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text(
                                text = MiningUnits.mask(m.address),
                                style = Sha.mono(9f, FontWeight.ExtraBold),
                                color = Sha.ppDim,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                text = if (m.eligible) eligibleText else notYetText,
                                style = Sha.mono(8f, FontWeight.ExtraBold),
                                color = if (m.eligible) Sha.ok else Sha.warn
                            )
                        }
                    }
                    // The fee in basis points, or null when unknown. A null fee hides the payout
                    // figure but not the slice.
                    val bps = Stratum.Pool.CHIRP.feeBps
                    // Slice of the eligible weight. For example weight 5 of a total of 20 gives
                    // "25.00%". A miner that is not eligible, or a total of zero, shows "—", which
                    // also avoids dividing by zero.
                    val slice = if (m.eligible && total > 0) pct2(m.weight / total * 100) else "—"
                    // Theoretical block column: block reward less the pool fee, times the slice.
                    // Hidden while the pool fee is unknown.
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        MiningStat(
                            slice,
                            stringResource(R.string.shm_chirp_your_slice),
                            color,
                            valueSize = 18f,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        MiningStat(
                            value = if (m.eligible && total > 0 && bps != null) {
                                // Payout estimate: (1 − bps/10,000) × 3.125e8 × weight/total,
                                // truncated to a Long. With bps 200, weight 5 and total 20, that
                                // is 0.98 × 3.125e8 × 0.25 = 76,562,500 before MiningUnits.btc
                                // formats it.
                                MiningUnits.btc(((1 - bps / 10_000.0) * 3.125e8 * m.weight / total).toLong())
                            } else {
                                "—"
                            },
                            label = stringResource(R.string.shm_mining_if_block_now),
                            color = Sha.fg,
                            alignEnd = true,
                            valueSize = 14f,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Copied to a local so the null checks below can smart-cast it.
                    val st = stats
                    // Tenure is days to one decimal, shown against the pool minimum with no
                    // decimals when stats are known. For example 12.4 days against a minimum of 30
                    // shows in warn. Without stats only the days show, always in warn.
                    MiningRow(
                        stringResource(R.string.shm_mining_tenure),
                        if (st != null) {
                            stringResource(
                                R.string.shm_mining_days_of,
                                String.format(Locale.US, "%.1f", m.days),
                                String.format(Locale.US, "%.0f", st.minDays)
                            )
                        } else {
                            String.format(Locale.US, "%.1f", m.days)
                        },
                        if (st != null && m.days >= st.minDays) Sha.ok else Sha.warn
                    )
                    // Both power values are divided by a million before MiningUnits.th, so a power
                    // of 150,000,000 is passed as 150.0. The colour is ok only when stats are
                    // known and the power reaches the floor.
                    MiningRow(
                        stringResource(R.string.shm_mining_power),
                        "${MiningUnits.th(m.power / 1_000_000.0)}${
                            st?.let { " / " + MiningUnits.th(it.minPower / 1_000_000.0) } ?: ""
                        }",
                        if (st != null && m.power >= st.minPower) Sha.ok else Sha.warn
                    )
                }
            }
            // The estimate note is shown once, after all the miners, not once per miner.
            MiningNote(stringResource(R.string.shm_mining_chirp_estimate_note))
        }
    }
}

/** A miner's header row: its [label], whether it is [valid] ([sub]), and a trailing [content]. */
@Composable
private fun MkRow(label: String, sub: String, valid: Boolean, content: @Composable () -> Unit) {
    // The label column takes the free width, so content stays at the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            ShaLine(label, Sha.mono(10f, FontWeight.ExtraBold), Sha.fg, letterSpacing = 1.sp, fraction = 0.6f)
            Text(sub.uppercase(), color = if (valid) Sha.ok else Sha.warn, style = Sha.mono(8f, FontWeight.ExtraBold))
        }
        Spacer(Modifier.width(8.dp))
        // The trailing content is drawn last, after an 8 dp gap.
        content()
    }
}

/** [text] after a dot in [pool]'s colour. */
@Composable
private fun PoolDotLabel(pool: Stratum.Pool, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 6 dp dot takes its colour from PyPool.color using the pool's key.
        Box(Modifier.size(6.dp).background(PyPool.color(pool.key), CircleShape))
        Spacer(Modifier.width(5.dp))
        Text(text, color = Sha.ppDim, style = Sha.mono(9f), maxLines = 1)
    }
}

/** The section's filled call to action. */
@Composable
private fun MiningPrimaryButton(text: String, onClick: () -> Unit) {
    // The text is upper-cased and centred on a full-width filled shape. Padding is applied after
    // clickableNoRipple, so the whole 12 dp padded band responds to taps, not just the glyphs.
    Text(
        text.uppercase(),
        color = Sha.bg,
        style = Sha.mono(10f, FontWeight.ExtraBold),
        letterSpacing = 1.5.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().background(Sha.pp, Sha.shape)
            .semantics { role = Role.Button }
            .clickableNoRipple { Haptics.tap(); onClick() }
            .padding(vertical = 12.dp),
    )
}
