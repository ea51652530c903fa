package com.dalvitor.pyblock.ui.screens.cleanblocks

import java.util.Locale
import kotlin.math.roundToInt

/** Number, amount, size and age formatting for the clean-blocks screen. */
object CbFmt {
    /** Thousands-separated integer, e.g. 955800 → "955,800". */
    fun n(v: Int): String =
        "%,d".format(Locale.US, v)

    /** Sat → BTC with magnitude-aware precision. */
    fun btc(sats: Int): String {
        val btc = sats / 1e8
        val fractionDigits = when {
            // Smaller amounts get more decimals, e.g. 12,345,678 sats gives "0.123" and 150,000
            // sats gives "0.0015".
            sats >= 10_000_000 -> 3
            sats >= 100_000 -> 4
            else -> 5
        }
        return "%.${fractionDigits}f".format(Locale.US, btc)
    }

    /** vB → MB string ("1.43 MB" / "830 KB"). */
    fun mb(vb: Int): String = if (vb >= 1_000_000) {
        "%.2f MB".format(Locale.US, vb / 1_000_000.0)
    } else {
        "${(vb / 1000.0).roundToInt()} KB"
    }

    /** Block time → "Ns ago" / "Nm ago" / "Nh ago" / "Nd ago". */
    fun ago(ts: Int): String {
        // Clamped at zero so a block timestamp ahead of the local clock shows "0s ago" rather than
        // a negative age.
        val s = kotlin.math.max(0, (System.currentTimeMillis() / 1000).toInt() - ts)
        // Each unit holds until 90 of it (or 48 hours), so 89 s shows "89s ago" and 90 s shows "1m
        // ago".
        if (s < 90) return "${s}s ago"
        val m = s / 60
        if (m < 90) return "${m}m ago"
        val h = m / 60
        if (h < 48) return "${h}h ago"
        return "${h / 24}d ago"
    }
}
