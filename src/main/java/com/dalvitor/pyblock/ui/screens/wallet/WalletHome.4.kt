package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.Sfx
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaArrow
import com.dalvitor.pyblock.ui.sha.ShaArrowGlyph
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.theme.PyTheme

@Composable
private fun InFlight(arrow: ShaArrow, text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShaArrowGlyph(arrow, color, 10.dp)
        Spacer(Modifier.width(6.dp)); ShaLine(text, Sha.mono(8f), color, fraction = 0.7f)
    }
}

/** Formats a satoshi amount as BTC: grouped whole part and eight fractional digits. */
internal fun btcString(sats: Long): String {
    // One bitcoin is 100,000,000 satoshis.
    val w = 100_000_000L
    // Whole part and fraction come from division and remainder, e.g. 123_456_789_000 gives
    // "1,234.56789000". The grouping separator follows the default locale, and the "." is literal.
    return "%,d.%08d".format(sats / w, sats % w)
}

@Composable
fun ToolRow(
    glyph: String, name: String, subtitle: String = "", meta: String = "",
    color: Color? = null, onClick: () -> Unit
)
{
    val line = Sha.line
    // drawBehind comes before padding, so the 1px divider sits at the bottom of the full padded
    // row. The haptic and sound run before onClick.
    Row(modifier = Modifier.fillMaxWidth().clickableNoRipple { Haptics.tap(); Sfx.select(); onClick() }.drawBehind { drawRect(line, topLeft = Offset(0f,size.height-1f), size = Size(size.width,1f)) }.padding(vertical=12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start)
    {
        // The fixed 16dp width keeps names aligned across rows whatever glyph is shown.
        Text(glyph, style = Sha.mono(12f), color=color ?: PyTheme.action, textAlign = TextAlign.Center, modifier=Modifier.width(16.dp))
        Spacer(Modifier.width(10.dp))
        // The weight takes the leftover width, so meta and the chevron stay right and a long name
        // ellipsizes.
        Column(Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start)
        {
            Text(name, style = Sha.mono(12f), color=color ?: Sha.fg, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines=1)
            // An empty subtitle also drops its spacer.
            if (subtitle.isNotEmpty()) { Spacer(Modifier.height(3.dp)); Text(subtitle, style = Sha.mono(8f), color=Sha.faint) }
        }
        if (meta.isNotEmpty()) { Spacer(Modifier.width(8.dp)); Text(meta, style = Sha.mono(9f), color=PyTheme.label) }
        Spacer(Modifier.width(10.dp))
        Text("›", style = Sha.mono(14f, FontWeight.Bold), color = Sha.faint)
    }
}
