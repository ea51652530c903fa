package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.RuneMark
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.stickers.Rune
import com.dalvitor.pyblock.ui.theme.moduleFrame
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

/**
 * Content of the coin detail sheet: value header, status badge, coin-control
 * label editor, freeze toggle, raw-details copy card and explorer link.
 */

@Composable
private fun ColumnScope.coinDetailSheetContent(
    frozen: Boolean,
    info: UtxoInfo,
    context: Context,
 onToggleFreeze: () -> Unit,
 uriHandler: UriHandler,
 onClose: () -> Unit,
 inputState: MutableState<String>,
 clipboard: ClipboardManager,
 scope: CoroutineScope, copyState: MutableState<String>) {
            // Scrolls so every section stays reachable when the sheet is shorter than its content.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Header — value + close.
                Row(verticalAlignment = Alignment.Top) {
                 // weight(1f) lets the value column take the width the close button does not use,
                 // so long amounts never push the ✕ off screen.
                 Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                 Text(stringResource(R.string.coin_title), color = Sha.ppDim,
                 letterSpacing = 3.sp, style = Sha.mono(10f))
                 // Auto-sized so balances with many digits still fit.
                 AutoSizeText("${stringResource(R.string.coins_value_sats,
                 String.format("%,d", info.valueSats))}",
                 Sha.mono(24f, FontWeight.ExtraBold), Sha.pp)
                 // When fiatLabel returns null, the fiat line is omitted. Collecting the currency
                 // here recomposes the line when the currency changes.
                 BtcPrice.fiatLabel(info.valueSats)?.let {
                 Text("$it ${BtcPrice.currency.collectAsState().value}",
                 color = Sha.ppDim, style = Sha.mono(10f)) }
                 }
                 Text("✕", style = Sha.mono(22f, FontWeight.ExtraBold),
                 color = Sha.ppDim, modifier = Modifier.clickableNoRipple { Haptics.tap(); onClose() })
                }
                // Status badge — health at a glance.
                val (badge, detail, c) = when {
                 // Frozen is checked first, so a frozen coin gets the frozen badge whatever its
                 // maturity or confirmation count.
                 frozen -> Triple(stringResource(R.string.coins_frozen_badge),
                 stringResource(R.string.coin_status_frozen), Sha.pp)
                 // Immature comes before the zero-confirmation check, so an immature coin with 0
                 // confirmations shows as maturing, not pending. Frozen outranks both. Blocks left
                 // is 100 minus confirmations, clamped at 0: 37 confirmations gives 63, and 120
                 // gives 0, never a negative count.
                 info.immature -> Triple(stringResource(R.string.coin_maturing),
                 stringResource(R.string.coin_status_maturing, max(0, 100 - info.confirmations)),
                 Sha.warn)
                 info.confirmations == 0 -> Triple(stringResource(R.string.coin_pending),
                 stringResource(R.string.coin_status_pending), Sha.warn)
                 else -> Triple(stringResource(R.string.coins_spendable),
                 stringResource(R.string.coin_status_spendable), Sha.ok)
                }
                // The frame takes the badge colour, so the border matches the status.
                Column(Modifier
                    .fillMaxWidth().moduleFrame(c).padding(12.dp),
                 verticalArrangement = Arrangement.spacedBy(6.dp)) {
                 Row(verticalAlignment = Alignment.CenterVertically) {
                 Box(Modifier.size(8.dp).background(c, CircleShape))
                 Spacer(Modifier.width(7.dp))
                 Text(badge, color = c, letterSpacing = 2.sp,
                 style = Sha.mono(12f))
                 }
                 Text(detail, color = Sha.ppDim, style = Sha.mono(10f))
                 // Maturity bar.
                 MaturityBar(info, 4)
                }
                // Coin-control label.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                 Text(stringResource(R.string.coin_label), color = Sha.ppDim,
                 letterSpacing = 2.sp, style = Sha.mono(9f))
                 Box(Modifier.fillMaxWidth()
                 .border(1.dp, Sha.pp.copy(alpha = .4f), Sha.shape)
                 .padding(10.dp), contentAlignment = Alignment.TopStart) {
                 // The placeholder is drawn before the text field, so the field sits on top of it
                 // and still takes input. It only shows while the label is empty.
                 if (inputState.value.isEmpty())
                 Text(stringResource(R.string.coins_label_placeholder),
                 color = Sha.ppDim, style = Sha.mono(13f))
                 // Coin-control relabel editor; the placeholder shows beneath it while empty.
                 BasicTextField(value = inputState.value,
                 onValueChange = { onInputChanged(info, context, onToggleFreeze, inputState, it) },
                 modifier = Modifier.fillMaxWidth(), singleLine = true,
                 textStyle = Sha.mono(13f).copy(color = Sha.pp),
                 cursorBrush = SolidColor(Sha.pp))
                 }
                }
        // Freeze toggle.
        val ap = if (frozen) Sha.pp else Sha.ppDim
        // The whole row is the tap target. Its border and label colour follow the frozen state.
        Row(Modifier.fillMaxWidth()
                    .border(1.dp, ap.copy(alpha = .7f), Sha.shape)
                    .clickableNoRipple { onFreezeClick(context, info, onToggleFreeze) }
                    .padding(vertical = 10.dp),
         horizontalArrangement = Arrangement.Center,
         verticalAlignment = Alignment.CenterVertically) {
         RuneMark(Rune.ISA, ap, 13.dp); Spacer(Modifier.width(6.dp))
         // The label names the action the tap performs, so it reads unfreeze while the coin is
         // frozen.
         Text(stringResource(if (frozen) R.string.coin_unfreeze else R.string.coins_freeze),
         color = ap, letterSpacing = 1.sp, style = Sha.mono(12f))
        }
                // Raw details — uniform label · value rows, tap to copy the identifiers.
                Column(Modifier.fillMaxWidth().moduleFrame(Sha.pp).padding(12.dp),
                 verticalArrangement = Arrangement.spacedBy(10.dp)) {
                 DetailRow(stringResource(R.string.coin_type),
                 stringResource(if (info.isCoinbase) R.string.coin_type_mined else R.string.coin_type_received))
                 // Zero confirmations shows the pending text instead of "0".
                 DetailRow(stringResource(R.string.coin_confirmations),
                 if (info.confirmations == 0) stringResource(R.string.coins_pending) else info.confirmations.toString())
                 // Only coinbase coins get a maturity row. It uses the same 100-block count as the
                 // badge, so changing one without the other makes them disagree.
                 if (info.isCoinbase) DetailRow(stringResource(R.string.coin_maturity),
                 if (info.immature)
                 stringResource(R.string.coin_blocks_left, max(0, 100 - info.confirmations))
                 else stringResource(R.string.coin_mature))
                 // One handler is shared by all three copy rows, so they all write the same
                 // copyState.
                 val copyHandler = { l: String, v: String -> onCopyWallet(clipboard, scope, copyState, l, v) }
                 // A row shows its copied state only while copyState holds its key ("addr", "txid"
                 // or "op"). These keys must stay distinct or several rows will light up together.
                 CopyRow(stringResource(R.string.coin_wallet), "${info.walletLabel} · ${shortMid(info.address)}",
                 copyState.value == "addr") { onCopyAddress(copyHandler, info) }
                 CopyRow(stringResource(R.string.activity_detail_txid), shortMid(info.txid),
                 copyState.value == "txid") { onCopyTxid(copyHandler, info) }
                 // Shows only the last 8 characters of the txid plus the output index, as "…<last
                 // 8>:<vout>".
                 CopyRow(stringResource(R.string.coin_outpoint), "…${info.txid.takeLast(8)}:${info.vout}",
                 copyState.value == "op") { onCopyOutpoint(copyHandler, info) }
                }
                // Block explorer link for this coin.
                Text(stringResource(R.string.wiz_view_explorer),
                 color = Sha.pp, letterSpacing = 1.sp, textAlign = TextAlign.Center,
                 style = Sha.mono(11f),
                 modifier = Modifier.fillMaxWidth().border(1.dp, Sha.pp.copy(alpha = .5f), Sha.shape)
                 .clickableNoRipple { onExplorerClick(this@Column, uriHandler, info) }
                 .padding(vertical = 10.dp))
            }

}
