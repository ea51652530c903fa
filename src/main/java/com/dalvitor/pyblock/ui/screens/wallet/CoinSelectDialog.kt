/*
 * Shows a modal dialog for choosing which unspent coins to spend, with a header, a running
 * summary, an optional note, an address warning and a scrollable list of coins. It keeps no
 * selection state of its own. On each recomposition it rebuilds everything from `coins` and
 * `selectedKeys`: it sorts the coins, filters out the selected ones, and derives their total and
 * the number of distinct addresses. Taps only report intent through `onToggle` with a coin key or
 * through `onClear`, so the caller must pass back an updated `selectedKeys` before any tick or
 * total changes. Both the ✕ and the dialog's own dismiss request go to `onDismiss`.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.theme.LocalizedApp

/**
 * “Coins” picker: every UTXO (largest-first) with a tick-box. Tick any subset to spend exactly
 * those inputs. [onToggle] flips a key in/out of the selection; [onClear] drops it all.
 * A ✓ marks a selected coin.
 */
@Composable
fun CoinSelectDialog(
    coins: List<UtxoInfo>,
    selectedKeys: List<String>,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    // Optional extra line shown under the selection summary; nothing is shown when null.
    note: String? = null,
) {
    // Coins sorted largest-first; `linked` counts the distinct addresses the selection spans,
    // and a warning is shown when it is more than one.
    val sorted = coins.sortedWith(compareByDescending<UtxoInfo> { it.valueSats })
    // Keys are matched against the sorted coins, so any key with no matching coin adds nothing to
    // the total or the address count.
    val selectedUtxos = sorted.filter { it.key in selectedKeys }
    val selTotal = selectedUtxos.sumOf { it.valueSats }
    // Blank addresses are left out before counting. For example, selected coins at addresses A, A
    // and B give 2, which shows the warning; a single address gives 1, which does not.
    val linked = selectedUtxos.map { it.address }.filter(String::isNotEmpty).distinct().size
    Dialog(onDismissRequest = onDismiss) { LocalizedApp { Column(
        Modifier.fillMaxWidth().background(Sha.bg).border(1.dp, Sha.pp, Sha.shape).padding(18.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.coins_select_title), color = Sha.pp, letterSpacing = 3.sp, style = Sha.mono(15f))
            Spacer(Modifier.weight(1f))
            // The clear action appears only while at least one key is selected.
            if (selectedKeys.isNotEmpty()) {
                Text(stringResource(R.string.coins_clear), Modifier.clickableNoRipple { Haptics.tap(); onClear() },
                    color = Sha.ppDim, style = Sha.mono(11f))
            }
            Spacer(Modifier.width(14.dp))
            Text("✕", Modifier.clickableNoRipple { onDismiss() }, color = Sha.ppDim, style = Sha.mono(20f, FontWeight.ExtraBold))
        }
        Spacer(Modifier.height(8.dp))
        // Running summary of the current selection.
        Text(
            stringResource(R.string.coins_selected_summary, selectedKeys.size, "%,d".format(selTotal)),
            color = if (selectedKeys.isEmpty()) Sha.ppDim else Sha.pp, style = Sha.mono(11f),
        )
        note?.let { Spacer(Modifier.height(4.dp)); Text(it, color = Sha.ppDim, style = Sha.mono(9f)) }
        if (linked > 1) {
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.coins_link_warning, linked), color = Sha.warn, style = Sha.mono(9f))
        }
        Spacer(Modifier.height(10.dp))
        // With no coins, a centred empty message replaces the list.
        if (sorted.isEmpty()) {
            Text(stringResource(R.string.coins_empty), color = Sha.ppDim, style = Sha.mono(11f),
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        } else {
            // Only the coin list scrolls — header and summary stay visible while picking.
            Column(Modifier.fillMaxWidth().heightIn(max = 340.dp).verticalScroll(rememberScrollState())) {
                // Each row recomputes its own selected flag by list membership. Tapping anywhere
                // on the row toggles that coin's key.
                sorted.forEach { c ->
                    val sel = c.key in selectedKeys
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .border(1.dp, Sha.pp.copy(alpha = 0.3f), Sha.shape)
                            .clickableNoRipple { Haptics.select(); onToggle(c.key) }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A selected coin gets a filled box in the accent colour with a ✓ drawn in
                        // the background colour. An unselected coin gets a dim empty outline.
                        Box(Modifier.size(16.dp).border(1.dp, if (sel) Sha.pp else Sha.ppDim, Sha.shape)
                            .background(if (sel) Sha.pp else Color.Transparent)) {
                            if (sel) Text("✓", Modifier.align(Alignment.Center), color = Sha.bg, style = Sha.mono(11f))
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.coins_value_sats, "%,d".format(c.valueSats)), color = Sha.pp, style = Sha.mono(13f))
                            // A blank label falls back to the shortened address, cut to one line
                            // with an ellipsis.
                            Text(c.label.ifBlank { shortAddr(c.address) }, color = Sha.ppDim, style = Sha.mono(9f),
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        }
    } } }
}

/**
 * Strings longer than 22 characters keep their first 10 and last 6 characters around "…". A
 * 34-character address becomes 17 characters, while one of 22 or fewer characters is returned
 * unchanged.
 */
fun shortAddr(a: String) = if (a.length > 22) a.take(10) + "…" + a.takeLast(6) else a
