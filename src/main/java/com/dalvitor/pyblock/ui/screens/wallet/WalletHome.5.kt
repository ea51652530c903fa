package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha

/**
 * Shrinks [text] (down to [minScale] of its font size) until it fits the available width on one
 * line. [centered] centres the line; off, it left-aligns.
 */
@Composable
fun AutoSizeText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    minScale: Float = 0.5f,
    centered: Boolean = false,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // Under unbounded width this is Constraints.Infinity, so nothing shrinks.
        val widthPx = constraints.maxWidth
        val fitted = remember(text, widthPx, style) {
            var cur = style
            var size = style.fontSize.value
            // Steps down 1sp at a time and stops once the size is no longer above the floor, so it
            // can end up to 1sp below the floor. For example, 20sp with minScale 0.5 tries 19, 18
            // and so on down to 10. At the floor the line may still be too wide, and the Text then
            // clips it.
            while (size > style.fontSize.value * minScale &&
                measurer.measure(AnnotatedString(text), cur, softWrap = false, maxLines = 1).size.width > widthPx) {
                size -= 1f
                cur = style.copy(fontSize = size.sp)
            }
            cur
        }
        Text(
            text, color = color, style = fitted, maxLines = 1, softWrap = false,
            modifier = if (centered) Modifier.fillMaxWidth() else Modifier,
            textAlign = if (centered) TextAlign.Center else null,
        )
    }
}

/**
 * Currency picker listing [BtcPrice.available] for the current rates; picking one stores it as
 * the selected currency and closes the sheet. The selected one is marked with a check.
 */
@Composable
fun CurrencyPickerSheet(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val rates by BtcPrice.rates.collectAsState()
    val current by BtcPrice.currency.collectAsState()
    sheetBox(stringResource(R.string.ccy_title), Sha.pp, onClose) {
        val divider = Sha.ppDim.copy(alpha = 0.15f)
        BtcPrice.available(rates).forEach { code ->
            Row(modifier = Modifier.fillMaxWidth()
                .clickableNoRipple { Haptics.select(); BtcPrice.setCurrency(ctx, code); onClose() }
                .drawBehind { drawRect(divider, Offset(0f, size.height - 1f), Size(size.width, 1f)) }
                .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A fixed width keeps the codes in one column whatever the symbol's length.
                Text(BtcPrice.symbol(code).trim(), color = Sha.pp, style = Sha.mono(14f), modifier = Modifier.width(40.dp))
                Spacer(Modifier.width(12.dp))
                Text(code, color = Sha.pp, style = Sha.mono(14f), modifier = Modifier.weight(1f))
                if (code == current) Text("✓", color = Sha.pp, style = Sha.mono(14f))
            }
        }
    }
}
