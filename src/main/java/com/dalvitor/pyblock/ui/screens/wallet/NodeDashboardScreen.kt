/*
 * Builds the wallet node dashboard: each wallet is mapped to its node state through the view
 * model, and those states are folded into a highest chain tip, summed confirmed and pending sats,
 * and a synced count. Those figures drive a header, a chain-tip card with a status dot, three Stat
 * cells and one row per wallet. All figures are recomputed from vm.node on every recomposition.
 * Sync is resumed through WalletSyncManager once each time the screen enters composition.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.DnaGlyph
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.moduleFrame

/**
 * Shows the chain tip reached by the wallets' nodes, the overall sync status and
 * every watched wallet's sync state and balance.
 */
@Composable
fun NodeDashboardScreen(
    vm: WalletViewModel,
    wallets: List<VanityWallet>,
    onBack: () -> Unit,
) {
    // Resume syncing for all wallets when the screen opens.
    val ctx = LocalContext.current
    // Keyed on Unit, so this runs once when the screen enters composition and not on later
    // recompositions; leaving and reopening the screen runs it again.
    LaunchedEffect(Unit) { WalletSyncManager.resumeAll(ctx) }

    // One node per wallet. The chain tip is the max of the tips they've reached;
    // balances are summed over all of them.
    val nodes = wallets.map { w -> vm.node(w) }
    // maxOfOrNull gives null for an empty list, so tip falls back to 0, which the tip card shows
    // as a dash; with tips 840000 and 839990 the result is 840000.
    val tip = nodes.maxOfOrNull { it.tipHeight } ?: 0
    val totalSats = nodes.sumOf { it.balanceSats }   // confirmed
    val totalPending = nodes.sumOf { it.pendingSats } // 0-conf, in flight
    val syncedCount = nodes.count { it.synced }
    val anyRunning = nodes.any { it.running }
    // The isNotEmpty guard matters because with no wallets syncedCount == wallets.size is 0 == 0
    // and would read as synced.
    val allSynced = wallets.isNotEmpty() && syncedCount == wallets.size
    // status dot: dim = no wallets, accent = synced or syncing, danger = nothing running
    val dotColor = when {
        wallets.isEmpty() -> Sha.ppDim
        // Branch order matters: the empty case must come first for the same 0 == 0 reason; with 3
        // wallets, 1 synced and none running, this falls through to danger.
        syncedCount == wallets.size || anyRunning -> Sha.pp
        else -> Sha.danger
    }

    val nodeLabel = "PyBLØCK NODE"
    val statusText = when {
        wallets.isEmpty() -> stringResource(R.string.nodedash_status_idle)
        syncedCount == wallets.size -> stringResource(R.string.nodedash_status_synced)
        // Reached only when at least one wallet is not synced; with nothing running it shows the
        // connecting text, otherwise progress such as 2 of 5 from syncedCount and wallets.size.
        !anyRunning -> stringResource(R.string.nodedash_status_connecting)
        else -> stringResource(R.string.nodedash_status_syncing, syncedCount, wallets.size)
    }

    Box(Modifier.fillMaxSize().background(Sha.bg), contentAlignment = Alignment.TopStart) {
        Starfield()
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // ── header: close, glyph and title ──
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The close glyph is the only tappable element in the header; it fires a haptic
                // tap before calling onBack.
                Text("✕", color = Sha.ppDim, style = Sha.mono(22f, FontWeight.ExtraBold),
                    modifier = Modifier.clickableNoRipple { Haptics.tap(); onBack() })
                Spacer(Modifier.weight(1f))
                // The third argument is true only while some node is running and not every wallet
                // is synced.
                DnaGlyph(Sha.pp, 15.dp, !allSynced && anyRunning)
                Spacer(Modifier.width(8.dp))
                Text(nodeLabel, color = Sha.pp, style = Sha.mono(15f), letterSpacing = 1.sp)
                Spacer(Modifier.weight(1f))
                // An invisible copy of the close glyph matches its width on the right, so the two
                // weighted spacers center the glyph and title.
                Text("✕", color = Color.Transparent, style = Sha.mono(22f, FontWeight.ExtraBold))
            }
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.nodedash_verify_note), color = Sha.pp, style = Sha.mono(12f))
            Spacer(Modifier.height(16.dp))

            // ── chain tip + sync state ──
            Column(
                Modifier.fillMaxWidth().moduleFrame(Sha.pp).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.nodedash_chain_tip), color = Sha.pp,
                    style = Sha.mono(12f), letterSpacing = 3.sp)
                Spacer(Modifier.height(6.dp))
                // grouped block height, or a dash until a tip is known
                val tipText = if (tip > 0) String.format("%,d", tip) else "—"
                // %,d uses the default locale's grouping, so 840000 appears as 840,000 in an
                // English locale; the single line keeps large heights from wrapping.
                Text(tipText, color = Sha.pp, style = Sha.mono(30f, FontWeight.ExtraBold), maxLines = 1)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(dotColor, CircleShape))
                    Spacer(Modifier.width(8.dp))
                    Text(statusText, color = Sha.pp, style = Sha.mono(11f))
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── aggregate totals: wallets, confirmed balance, unconfirmed (0-conf) ──
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each cell gets weight 1f, so the three share the row width equally regardless of
                // their text length.
                Stat(stringResource(R.string.nodedash_stat_wallets), wallets.size.toString(), Sha.pp, Modifier.weight(1f))
                // Unlike the tip, a zero total is shown as 0 rather than a dash.
                Stat(stringResource(R.string.nodedash_stat_balance), "%,d".format(totalSats), Sha.pp, Modifier.weight(1f))
                // The pending cell switches to the dim color when nothing is unconfirmed, so a
                // positive in-flight amount stands out.
                Stat(stringResource(R.string.nodedash_stat_pending), "%,d".format(totalPending),
                    if (totalPending > 0) Sha.pp else Sha.ppDim, Modifier.weight(1f))
            }

            Spacer(Modifier.height(16.dp))

            // ── per-wallet sync list ──
            Text(stringResource(R.string.nodedash_wallets_watched),
                color = Sha.ppDim, style = Sha.mono(12f), letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            if (wallets.isEmpty()) {
                Text(stringResource(R.string.nodedash_empty),
                    color = Sha.ppDim, style = Sha.mono(12f))
            } else {
                // nodes was built by mapping this same list, so nodes[i] is always the node for
                // wallet w.
                wallets.forEachIndexed { i, w ->
                    val node = nodes[i]
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 5.dp).moduleFrame(Sha.pp)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // status dot
                        Box(Modifier.size(8.dp).background(Sha.pp, CircleShape))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // ifEmpty only replaces an empty label; a label of spaces is kept as
                            // is before uppercasing.
                            Text(w.label.ifEmpty { stringResource(R.string.nodedash_wallet_fallback) }.uppercase(),
                                color = Sha.pp, style = Sha.mono(13f), letterSpacing = 1.sp,
                                maxLines = 1)
                            // filtersPct is scaled by 100 and truncated by toInt, so 0.437 shows
                            // as 43 and never rounds up to 44.
                            val what = if (node.synced) stringResource(R.string.nodedash_wallet_synced)
                                else stringResource(R.string.nodedash_wallet_syncing, (node.filtersPct * 100).toInt())
                            Text(what, color = Sha.ppDim, style = Sha.mono(10f))
                        }
                        Spacer(Modifier.width(8.dp))
                        // confirmed balance, with any unconfirmed amount beneath
                        Column(horizontalAlignment = Alignment.End) {
                            // The confirmed amount is passed as a format argument to the string
                            // resource, so its grouping and units come from the resource text.
                            Text(stringResource(R.string.nodedash_wallet_sats, node.balanceSats), color = Sha.pp,
                                style = Sha.mono(12f))
                            // The unconfirmed line is added only for a positive amount, so rows
                            // without pending funds stay one line tall.
                            if (node.pendingSats > 0)
                                Text(stringResource(R.string.nodedash_wallet_zeroconf, node.pendingSats),
                                    color = Sha.pp.copy(alpha = 0.8f), style = Sha.mono(10f))
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/** A small labeled stat cell. */
@Composable
private fun Stat(
    label: String, value: String, color: Color, modifier: Modifier,
) {
    // The caller's modifier comes first so its weight applies to the cell, then the frame is drawn
    // in the given color and the padding sits inside it; the value stays on one line.
    Column(
        modifier.moduleFrame(color).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = Sha.ppDim, style = Sha.mono(9f), letterSpacing = 1.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = color, style = Sha.mono(15f), maxLines = 1)
    }
}
