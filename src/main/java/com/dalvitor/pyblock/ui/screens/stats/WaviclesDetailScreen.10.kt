package com.dalvitor.pyblock.ui.screens.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import kotlin.math.max

@Composable private fun CopyField(label: String, value: String, copyable: Boolean = true) {
    val clip = LocalClipboardManager.current
    Column(Modifier.padding(vertical = 3.dp)) {
        Text(
            label, color = PyTheme.faint, letterSpacing = 1.sp,
            style = PyType.mono(9f),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight lets long values truncate while the copy icon stays visible.
            Text(
                value, color = PyTheme.uvBright, maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                style = PyType.num(11f, FontWeight.Normal),
            )
            // "—" is the placeholder for an absent value, so nothing is offered to copy.
            if (copyable && value != "—") {
                Text(
                    "⧉",
                    color = PyTheme.uvBright,
                    style = PyType.mono(14f),
                    modifier = Modifier
                        .clickableNoRipple {
                            Haptics.tap()
                            // Copies the full value, not the ellipsized text on screen.
                            clip.setText(AnnotatedString(value))
                        }
                        .padding(start = 8.dp),
                )
            }
        }
    }
}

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
    val v = bps / 100.0
    // Locale.US keeps '.' as the separator: 600 bps gives "6%", 650 gives "6.5%", 655 rounds to
    // "6.6%".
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
    // Negative inputs show as "0s".
    val s = max(0L, sec)
    return when {
        s < 60 -> "${s}s"
        // Integer division truncates: 119 gives "1m", 7199 gives "1h".
        s < 3600 -> "${s / 60}m"
        s < 86400 -> "${s / 3600}h"
        else -> "${s / 86400}d"
    }
}

/**
 * Durations share the elapsed-time format.
 */
private fun dur(sec: Long): String = ago(sec)

/** Mainnet payout identity (P2PKH '1…', P2SH '3…', bech32 'bc1…'), optional .worker suffix,
 *  length sanity. */
fun isPayoutIdentity(raw: String?): Boolean {
    if (raw == null) return false
    // Only the part before the first '.' is validated, so "bc1q….rig1" passes and the 8-character
    // minimum ignores the worker suffix.
    val id = raw.trim().substringBefore('.')
    if (id.length < 8) return false
    // Only the bech32 prefix is compared case-insensitively; "1" and "3" are matched as written.
    return id.startsWith("1") || id.startsWith("3") || id.lowercase().startsWith("bc1")
}
