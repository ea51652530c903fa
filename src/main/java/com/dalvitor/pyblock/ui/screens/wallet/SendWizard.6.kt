package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Amount entry with a sats/BTC toggle and a max switch. Validation results arrive as parameters,
 * and this card only renders them.
 */
@Composable
private fun AmountCard(
    value: String, onValueChange: (String) -> Unit, unit: SendMath.Unit, onUnitChange: (SendMath.Unit) -> Unit,
    isMax: Boolean, onMaxClick: () -> Unit,
    amount: Long, maxAmount: Long, isOverspend: Boolean, isBelowDust: Boolean, overBy: Long,
    fiatRate: Double?
) {
    Column(modifier = Modifier.card(Sha.pp, padding = 14), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { label(stringResource(R.string.wiz_amount)) }
            Row(modifier = Modifier.border(1.dp, Sha.ppDim.copy(alpha = 0.5f), Sha.shape)) {
                unitTab("sats", unit == SendMath.Unit.SATS) { onUnitChange(SendMath.Unit.SATS) }
                unitTab("BTC", unit == SendMath.Unit.BTC) { onUnitChange(SendMath.Unit.BTC) }
            }
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.wiz_max), color = if (isMax) Sha.bg else Sha.pp, style = Sha.mono(11f), letterSpacing = 1.sp,
                modifier = Modifier.background(if (isMax) Sha.pp else Color.Transparent).border(1.dp, Sha.warn, Sha.shape).clickableNoRipple { Haptics.select(); onMaxClick() }.padding(horizontal = 10.dp, vertical = 5.dp))
        }
        // In max mode the text field is replaced by a label, so typing is impossible until max is
        // turned off through onMaxClick.
        if (isMax) {
            Text(stringResource(R.string.wiz_max), modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp), color = Sha.pp, style = Sha.mono(38f, FontWeight.ExtraBold), textAlign = TextAlign.Center)
        } else {
            Row(modifier = Modifier.fillMaxWidth().border(1.dp, if (isOverspend) Sha.danger else Sha.pp.copy(alpha = 0.4f), Sha.shape).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // BTC gets a decimal keyboard for fractional amounts, while sats use a plain
                // number keyboard. The "0" placeholder is drawn under inner() so the cursor stays
                // visible on empty input.
                BasicTextField(value, onValueChange, modifier = Modifier.weight(1f),
                    textStyle = Sha.mono(36f, FontWeight.ExtraBold).copy(color = if (isOverspend) Sha.danger else Sha.pp, textAlign = TextAlign.Center),
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = if (unit == SendMath.Unit.BTC) KeyboardType.Decimal else KeyboardType.Number), cursorBrush = SolidColor(Sha.pp),
                    decorationBox = { inner -> Box(contentAlignment = Alignment.Center) { if (value.isEmpty()) Text("0", color = Sha.ppDim, style = Sha.mono(36f, FontWeight.ExtraBold), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()); inner() } })
                Spacer(Modifier.width(8.dp))
                Text(if (unit == SendMath.Unit.BTC) "BTC" else "sats", color = Sha.ppDim, style = Sha.mono(14f))
            }
        }
        // The helper line always shows the amount in the other unit, so BTC input echoes sats and
        // sats input echoes BTC. Overspend is checked before dust, so only one error shows at a
        // time. In max mode it uses maxAmount, prefixed with "~" to mark it as approximate. A
        // shown amount of zero or less asks for input instead of printing 0. The fiat suffix is
        // dropped when fiatLabel returns null.
        val line = when {
            isOverspend -> stringResource(R.string.wiz_overspend, fmt(overBy))
            // The dust message always quotes a fixed 546 sats, whatever the current unit or
            // amount.
            isBelowDust -> stringResource(R.string.wiz_below_dust, fmt(546))
            else -> { val shown = if (isMax) maxAmount else amount; if (shown <= 0) stringResource(R.string.wiz_enter_amount) else "${if (isMax) "~" else ""}${if (unit == SendMath.Unit.BTC) "${fmt(shown)} sats" else "${SendMath.format(shown, SendMath.Unit.BTC)} BTC"}${BtcPrice.fiatLabel(shown, fiatRate)?.let { " \u00b7 $it" } ?: ""}" }
        }
        Text(line, color = if (isOverspend || isBelowDust) Sha.danger else Sha.ppDim, style = Sha.mono(11f), textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}
