/*
 * Shows recently mined blocks as a horizontal rail; a tapped block opens a sheet that summarises
 * its clean and parasite transactions with a proportional treemap. CleanBlocksScreen collects
 * CleanBlocksViewModel's state: blocks fill the rail, justMined flags one card, detailLoading
 * shows a line under it, and a non-null detail opens the sheet. Tapping a RailCard calls vm.open,
 * and dismissing the sheet calls vm.close, which clears detail. BlockDetailSheet works only from
 * the CBDetail it is given and counts any transaction whose d is not 0 as parasite.
 */
package com.dalvitor.pyblock.ui.screens.cleanblocks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.CBBlock
import com.dalvitor.pyblock.data.model.CBDetail
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.ShaBottomSheet
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import java.util.Locale

/** The clean-blocks palette: sheet surface, lines, and the colours of clean and parasite transactions. */
object Cb {
    /**
     * Aliases of theme colours, so the rail, the treemap and the legend share one palette.
     */
    val surface = PyTheme.surface
    val line = PyTheme.line
    val clean = PyTheme.live
    val parasite = PyTheme.danger
}

/**
 * Clean blocks: a rail of the newest blocks (the one mined while watching is flagged); tapping a
 * block opens its transactions, clean and parasite, as a treemap.
 */
@Composable
fun CleanBlocksScreen() {
    // viewModel() ties the instance to the current owner, so the block list and any open detail
    // outlive recomposition.
    val vm: CleanBlocksViewModel = viewModel()
    val s by vm.state.collectAsState()
    // Polls only while the screen is shown.
    LaunchedEffect(Unit) { runCleanBlocksViewModel(vm) }
    Column(Modifier.fillMaxSize().background(PyTheme.bg).padding(vertical = 18.dp)) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            MarqueeTitle(stringResource(R.string.shm_more_row_clean_blocks).uppercase())
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.cblocks_mined_timechain), color = PyTheme.cyan.copy(alpha = 0.8f), style = PyType.mono(12f))
            Spacer(Modifier.height(14.dp))
        }
        // With no blocks, loaded separates a finished fetch that returned nothing or failed (no
        // data) from the first fetch still running (connecting); the view model sets loaded even
        // when the request fails.
        if (s.blocks.isEmpty()) {
            Text(stringResource(if (s.loaded) R.string.stats_no_data else R.string.cblocks_connecting),
                color = PyTheme.primaryDim, style = PyType.mono(12f), modifier = Modifier.padding(horizontal = 18.dp))
        } else {
            LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keyed by height so that animateItem can move cards as new blocks push older ones
                // along; only the card whose height equals justMined gets the highlight.
                items(s.blocks, key = { it.height }) { b ->
                    RailCard(b, s.justMined == b.height, { Haptics.tap(); vm.open(it) }, Modifier.animateItem())
                }
            }
        }
        // Shown while vm.open's request runs; the sheet itself appears only once detail is
        // non-null.
        if (s.detailLoading) Text(stringResource(R.string.cbdetail_loading_txs), color = PyTheme.primaryDim,
            style = PyType.mono(11f), modifier = Modifier.padding(18.dp))
        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.cblocks_footer_antispam), color = PyTheme.faint, style = PyType.mono(10f),
            modifier = Modifier.padding(horizontal = 18.dp))
    }
    // Dismissing calls vm.close, which sets detail to null and so removes this sheet.
    s.detail?.let { d ->
        ShaBottomSheet(onDismissRequest = vm::close, containerColor = Cb.surface) { BlockDetailSheet(d) }
    }
}

/** One block on the rail: height, age, size, fees and transactions; [justMined] marks the newest arrival. */
@Composable
fun RailCard(b: CBBlock, justMined: Boolean, onOpen: (CBBlock) -> Unit, modifier: Modifier = Modifier) {
    // The just-mined card uses yellow with a fully opaque border, and other cards use primary at
    // half opacity.
    val accent = if (justMined) PyTheme.yellow else PyTheme.primary
    Column(
        modifier.width(132.dp).background(Cb.surface).border(1.dp, accent.copy(alpha = if (justMined) 1f else 0.5f))
            .clickableNoRipple { onOpen(b) }.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        if (justMined) Text(stringResource(R.string.cblocks_tip), color = PyTheme.yellow, style = PyType.mono(9f))
        Text("#${CbFmt.n(b.height)}", color = accent, style = PyType.num(15f))
        Text(CbFmt.ago(b.ts), color = PyTheme.faint, style = PyType.mono(10f))
        Text(CbFmt.mb(b.vsize), color = PyTheme.fg, style = PyType.mono(11f))
        Text("${CbFmt.btc(b.feeSats)} BTC", color = PyTheme.cyan, style = PyType.mono(11f))
        Text(stringResource(R.string.templates_count_shown, CbFmt.n(b.txCount)), color = PyTheme.primaryDim, style = PyType.mono(10f))
    }
}

/** A block's transactions: clean and parasite counts, the parasite share of its size, and the treemap. */
@Composable
fun BlockDetailSheet(detail: CBDetail) {
    val b = detail.block
    val txs = detail.txs
    // Each transaction's v becomes its area weight, paired with whether it is parasite. The result
    // is remembered per detail so recomposition doesn't redo the layout. Cells come back as
    // fractions of a 1×1 square, which the canvas scales to its size.
    val cells = remember(detail) { treemap(txs.map { it.v.toDouble() to (it.d != 0) }, 1f, 1f) }
    // Summed as Long so that a total of many large v values can't overflow an Int.
    val weight = txs.sumOf { it.v.toLong() }
    val dirtySize = txs.filter { it.d != 0 }.sumOf { it.v.toLong() }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.cbdetail_block, CbFmt.n(b.height)), color = PyTheme.primary, style = PyType.num(20f))
        Text("${CbFmt.ago(b.ts)} · ${CbFmt.mb(b.vsize)} · ${CbFmt.btc(b.feeSats)} BTC", color = PyTheme.faint, style = PyType.mono(10f))
        if (txs.isEmpty()) {
            Text(stringResource(R.string.cbdetail_empty), color = PyTheme.primaryDim, style = PyType.mono(12f))
            // return@Column leaves only this lambda, so the header stays while the counts, treemap
            // and legend are skipped.
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.cbdetail_clean_count, txs.count { it.d == 0 }), color = Cb.clean, style = PyType.mono(12f))
            Text(stringResource(R.string.cbdetail_parasite_count, txs.count { it.d != 0 }), color = Cb.parasite, style = PyType.mono(12f))
        }
        // Parasite share of the total v: for example, 250 of 1000 gives 25.0%. It is skipped when
        // the total is 0 to avoid dividing by zero, and Locale.US keeps the decimal point a dot.
        if (weight > 0) Text(
            stringResource(R.string.cbdetail_tile_pct_of_block, String.format(Locale.US, "%.1f%%", 100.0 * dirtySize / weight)),
            color = PyTheme.fg, style = PyType.mono(11f),
        )
        // aspectRatio(1f) keeps the canvas square, matching the treemap's 1×1 space.
        Canvas(Modifier.fillMaxWidth().aspectRatio(1f).border(1.dp, Cb.line)) {
            cells.forEach { c ->
                drawRect(
                    (if (c.dirty) Cb.parasite else Cb.clean).copy(alpha = 0.75f),
                    Offset(c.x * size.width, c.y * size.height),
                    Size(c.w * size.width, c.h * size.height),
                )
                // A thin stroke in the surface colour over each cell separates neighbouring tiles
                // of the same colour.
                drawRect(Cb.surface, Offset(c.x * size.width, c.y * size.height), Size(c.w * size.width, c.h * size.height),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(0.5f))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Legend(Cb.clean, stringResource(R.string.cbdetail_legend_clean))
            Spacer(Modifier.width(16.dp))
            Legend(Cb.parasite, stringResource(R.string.cbdetail_legend_parasite))
        }
        Text(stringResource(R.string.cbdetail_treemap_hint), color = PyTheme.faint, style = PyType.mono(9f))
    }
}

/**
 * One legend entry: a 10dp square of the colour beside its label.
 */
@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, color = PyTheme.fg, style = PyType.mono(10f))
    }
}
