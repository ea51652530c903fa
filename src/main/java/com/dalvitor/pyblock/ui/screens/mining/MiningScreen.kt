/*
 * Draws the mining screen in Compose. MiningScreen loads MiningModel once, collects its selected
 * segment, and lays out a header followed by the body for that segment inside a pull-to-refresh
 * box, with a block toast laid over the bottom edge. MiningHeader reads saved addresses from
 * AddressStore and orders from an OrdersViewModel that reloads on every resume, and feeds their
 * counts into the miner card and orders row. The segment picker hands the chosen segment to
 * MiningModel.select. MiningScreen and MiningHeader both collect MiningModel.segment, so the body
 * and the picker recompose from the same value. segmentColor, segmentLabel and SegmentGlyph give
 * each segment its accent, text and glyph for the picker.
 */
package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.orders.OrdersViewModel
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaFit
import com.dalvitor.pyblock.ui.sha.ShaGear
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaTierBadge
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * MINING — header (title, tools, miner card, orders row, segment picker) followed by the body of the
 * selected [MiningModel.Segment], inside a pull-to-refresh box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiningScreen(onNavigate: (String) -> Unit) {
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition and not on
        // recomposition; the application context is passed, not the activity context held in ctx.
        MiningModel.load(ctx.applicationContext)
    }
    val segment by MiningModel.segment.collectAsState()
    val scope = rememberCoroutineScope()
    // Local UI state only, remembered per composition; it drives the refresh indicator and nothing
    // else in this file reads it.
    var refreshing by remember { mutableStateOf(false) }
    // Runs each time the screen resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // repeatOnLifecycle suspends until the lifecycle is destroyed, restarting this block
            // on each RESUMED and cancelling it on pause, so activate is called once per resume
            // rather than once per composition.
            AuthViewModel.activate()
        }
    }
    // The new-block chime polls the shared feed while the screen is shown.
    LaunchedEffect(Unit) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { runChimeLoop() } }

    // A Box is used so the toast, drawn after the refresh box, sits on top of it and does not
    // scroll with the content.
    Box(Modifier.fillMaxSize().background(Sha.bg)) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The indicator is shown for a fixed 500 ms. The coroutine lives in the
                    // composition scope, so leaving the screen cancels it partway through the
                    // delay.
                    refreshing = true
                    delay(500)
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The outer column fills the screen and owns the vertical scroll; the inner column
            // caps the content at 640 dp and is centred on wider screens, with padding applied
            // inside that cap.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                ) {
                    MiningHeader(onNavigate = onNavigate)

                    // Built once per recomposition and shared by the three segment bodies that
                    // link to the address route.
                    val goAddress: () -> Unit = { onNavigate("address") }
                    // Body of the selected segment.
                    when (segment) {
                        // The when has no else branch, so adding a value to the Segment enum will
                        // not compile until it is handled here.
                        MiningModel.Segment.POOL -> MiningPoolSection()
                        MiningModel.Segment.WAVICLES -> WaviclesSection(goAddress)
                        MiningModel.Segment.CHIRP -> ChirpSection(goAddress)
                        MiningModel.Segment.CAROUSEL -> CarouselSection()
                        MiningModel.Segment.SV2 -> SV2Section(goAddress)
                    }

                    // Adds to the 22 dp item spacing, leaving extra room below the body so the
                    // last item clears the bottom toast.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        ShaBlockToast(Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }
}

/** Title row, tool shortcuts, miner card, in-flight orders row and the segment picker. */
@Composable
private fun MiningHeader(onNavigate: (String) -> Unit) {
    val ctx = LocalContext.current
    val segment by MiningModel.segment.collectAsState()
    val addresses by AddressStore.addresses.collectAsState()
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // OrdersViewModel and its state survive recomposition.
    val ordersVm: OrdersViewModel = viewModel()
    val ordersState by ordersVm.state.collectAsState()
    // Reload orders each time the screen resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on Unit like the other effects, so only one resume loop exists per composition and
    // load runs on every return to the screen.
    LaunchedEffect(Unit) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { ordersVm.load() } }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Title row with tier badge and settings.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("⌁", style = Sha.mono(18f, FontWeight.ExtraBold), color = Sha.pp)
            Spacer(Modifier.width(8.dp))
            ShaLine(
                stringResource(R.string.nav_mining),
                Sha.mono(24f, FontWeight.ExtraBold),
                Sha.hero,
                Modifier.weight(1f).semantics { heading() },
                letterSpacing = 3.sp,
                fraction = 0.5f,
            )
            ShaTierBadge()
            ShaGear { onNavigate("settings") }
        }

        MiningToolsRow(
            onNavigate = onNavigate,
        )

        // Miner card — always rendered: count of saved addresses, tap → address route.
        MinerCard(count = addresses.size, onClick = { onNavigate("address") })

        // Orders row — only when there are orders; shows the in-flight count.
        if (ordersState.orders.isNotEmpty()) {
            // Counts orders whose status is one of four in-flight strings; any other status is
            // ignored. For example, statuses pending_payment, paid and cancelled give 2. When
            // every order is finished the count is 0 and OrdersRow shows its read-only hint.
            val inFlight = ordersState.orders.count { it.status in setOf("pending_payment", "paid", "submitted", "active") }
            OrdersRow(inFlight = inFlight, onClick = { onNavigate("orders") })
        }

        MiningSegmentPicker(
            selection = segment,
            onSelect = { Haptics.tap(); MiningModel.select(ctx.applicationContext, it) },
        )
    }
}

/** Row of Mining tool shortcuts; each chip navigates to its route. */
@Composable
private fun MiningToolsRow(onNavigate: (String) -> Unit) {
    // Local type whose label holds a string resource id that is resolved at draw time.
    data class Tool(val glyph: String, val label: Int, val route: String)

    // Rebuilt on each recomposition; list order is the order of the chips from left to right.
    val tools = listOf(
        Tool("▦", R.string.shm_more_row_template, "template"),
        Tool("◧", R.string.shm_more_row_clean_blocks, "cleanblocks"),
        Tool("⌕", R.string.shm_more_row_workers, "workers"),
        Tool("▤", R.string.shm_more_row_miner_setup, "setup"),
        Tool("⊕", R.string.shm_more_row_node_map, "nodemap"),
        Tool("✦", R.string.shm_more_row_bitcoin_academy, "academy"),
        Tool("⌗", com.dalvitor.pyblock.R.string.shm_mining_more, "more"),
    )
    // Horizontally scrollable row of tool chips.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (tool in tools) {
            Row(
                Modifier
                    .background(Sha.ink, Sha.shape)
                    .border(1.dp, Sha.line2, Sha.shape)
                    .semantics { role = Role.Button }
                    .clickableNoRipple { Haptics.tap(); Sfx.select(); onNavigate(tool.route) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tool.glyph, style = Sha.mono(11f, FontWeight.ExtraBold), color = Sha.pp)
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(tool.label).uppercase(Locale.ROOT),
                    style = Sha.mono(9f, FontWeight.ExtraBold),
                    color = Sha.fg,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The tappable miner card — title + hint (count of saved addresses), tap → [onClick]. */
@Composable
private fun MinerCard(count: Int, onClick: () -> Unit) {
    // Read once and reused for the border, the icon tile and the chevron.
    val pp = Sha.pp
    Row(
        Modifier
            .fillMaxWidth()
            .background(Sha.ink, Sha.shape)
            .border(1.dp, pp.copy(alpha = 0.4f), Sha.shape)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .clickableNoRipple { Haptics.tap(); onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .background(pp.copy(alpha = 0.1f), Sha.shape)
                .border(1.dp, pp.copy(alpha = 0.35f), Sha.shape),
            contentAlignment = Alignment.Center,
        ) { MiningRuneMark(MiningRune.MANNAZ, pp, 22.dp) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            ShaLine(
                stringResource(R.string.shm_mining_miner),
                Sha.mono(14f, FontWeight.ExtraBold),
                Sha.hero,
                letterSpacing = 2.sp,
                fraction = 0.6f,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (count == 0) {
                    stringResource(R.string.shm_mining_miner_hint_empty)
                } else {
                    stringResource(R.string.shm_mining_miner_hint, count)
                },
                style = Sha.mono(9f), color = Sha.ppDim,
            )
        }
        Spacer(Modifier.width(4.dp))
        Text("›", style = Sha.mono(16f, FontWeight.ExtraBold), color = pp)
    }
}

/** The orders row — orders label + in-flight count (or a read-only hint); tap → [onClick]. */
@Composable
private fun OrdersRow(inFlight: Int, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Sha.line, Sha.shape)
            .semantics(mergeDescendants = true) { role = Role.Button }
            .clickableNoRipple { Haptics.tap(); Sfx.select(); onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("▤", style = Sha.mono(11f, FontWeight.ExtraBold), color = Sha.pp)
        Spacer(Modifier.width(10.dp))
        Text(
            stringResource(R.string.shm_nav_orders).uppercase(Locale.ROOT),
            style = Sha.mono(10f, FontWeight.ExtraBold),
            color = Sha.fg,
            letterSpacing = 1.5.sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // A positive in-flight count selects the formatted active string; zero falls back to the
        // read-only hint. The row itself is only shown when at least one order exists.
        val count = if (inFlight > 0) {
            stringResource(R.string.shm_stats_n_active, inFlight)
        } else {
            stringResource(R.string.shm_mining_orders_readonly)
        }
        ShaFit(count, Sha.mono(9f), Sha.faint)
        Spacer(Modifier.width(6.dp))
        Text("›", style = Sha.mono(13f), color = Sha.ppDim)
    }
}

// Segmented picker — the active pill is tinted with its protocol colour.

/** One tab per segment with its glyph and label; the selected one is tinted with its accent colour. */
@Composable
fun MiningSegmentPicker(selection: MiningModel.Segment, onSelect: (MiningModel.Segment) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // entries follows declaration order, so the tabs appear in enum order, and weight(1f)
        // gives each tab an equal share of the width.
        for (segment in MiningModel.Segment.entries) {
            val on = selection == segment
            val accent = segmentColor(segment)
            val label = segmentLabel(segment)
            Column(
                Modifier
                    .weight(1f)
                    .background(if (on) accent.copy(alpha = 0.14f) else Color.Transparent, Sha.shape)
                    .border(1.dp, if (on) accent.copy(alpha = 0.8f) else Sha.line, Sha.shape)
                    .semantics(mergeDescendants = true) {
                        role = Role.Tab
                        selected = on
                        contentDescription = label
                    }
                    .clickableNoRipple { if (!on) onSelect(segment) }
                    .padding(vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.height(18.dp), contentAlignment = Alignment.Center) {
                    // Unselected glyphs keep their accent colour at 55% alpha, so each tab stays
                    // recognisable while the active one stands out.
                    SegmentGlyph(segment, if (on) accent else accent.copy(alpha = 0.55f))
                }
                Spacer(Modifier.height(5.dp))
                ShaFit(
                    text = label,
                    base = Sha.mono(8f, FontWeight.ExtraBold).copy(letterSpacing = 0.5.sp),
                    color = if (on) accent else Sha.ppDim,
                )
            }
        }
    }
}

/** Accent colour of a segment. */
@Composable
fun segmentColor(s: MiningModel.Segment): Color = when (s) {
    // Pool uses the app's main accent; the other segments take their colours from PyPool.
    MiningModel.Segment.POOL -> Sha.pp
    MiningModel.Segment.WAVICLES -> PyPool.wavicles
    MiningModel.Segment.CHIRP -> PyPool.chirp
    MiningModel.Segment.CAROUSEL -> PyPool.carousel
    MiningModel.Segment.SV2 -> PyPool.sv2
}

/** Label of a segment; only Pool is localized. */
@Composable
private fun segmentLabel(segment: MiningModel.Segment): String = when (segment) {
    // This label is also used as the tab's contentDescription, so screen readers announce the
    // fixed literals below whatever the device locale.
    MiningModel.Segment.POOL -> stringResource(R.string.shm_mining_seg_pool)
    MiningModel.Segment.WAVICLES -> "WAVICLES"
    MiningModel.Segment.CHIRP -> "CHIRP"
    MiningModel.Segment.CAROUSEL -> "CAROUSEL"
    MiningModel.Segment.SV2 -> "SV2"
}

/** A segment's glyph — a mono glyph for Pool, a rune mark for the rest. */
@Composable
fun SegmentGlyph(s: MiningModel.Segment, color: Color, size: Dp = 17.dp) {
    when (s) {
        // Pool is the only segment drawn with a text glyph, so it ignores the size parameter.
        MiningModel.Segment.POOL -> Text("☰", style = Sha.mono(13f, FontWeight.ExtraBold), color = color)
        // Wavicles is drawn 1 dp smaller than the other runes; with the default size 17 dp it gets
        // 16 dp.
        MiningModel.Segment.WAVICLES -> MiningRuneMark(MiningRune.DAGAZ, color, size - 1.dp)
        MiningModel.Segment.CHIRP -> MiningRuneMark(MiningRune.ANSUZ, color, size)
        MiningModel.Segment.CAROUSEL -> MiningRuneMark(MiningRune.RAIDHO, color, size)
        MiningModel.Segment.SV2 -> MiningRuneMark(MiningRune.SOWILO, color, size)
    }
}
