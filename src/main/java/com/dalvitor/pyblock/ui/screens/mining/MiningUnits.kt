package com.dalvitor.pyblock.ui.screens.mining

import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvitor.pyblock.R
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

/** Plain-language formatting for the mining screens. */
object MiningUnits {
    /** Hashrate (in TH/s) in the largest fitting unit; hides (em dash) when unknown. */
    fun th(v: Double?): String = when {
        // Null, zero and negative rates all show the em dash rather than a number.
        v == null || v <= 0 -> "—"
        v >= 1_000_000 -> String.format(Locale.US, "%.0f EH/s", v / 1_000_000)
        // For example, 1,234 TH/s shows as "1.23 PH/s", and 2,400,000 TH/s shows as "2 EH/s".
        v >= 1_000 -> String.format(Locale.US, "%.2f PH/s", v / 1_000)
        v >= 10 -> String.format(Locale.US, "%.0f TH/s", v)
        // Whole numbers from 10 TH/s up, one decimal between 1 and 10. Below 1 converts, so 0.5
        // shows "500 GH/s".
        v >= 1 -> String.format(Locale.US, "%.1f TH/s", v)
        else -> String.format(Locale.US, "%.0f GH/s", v * 1_000)
    }

    /** A span of the given length, in the largest natural unit. Seconds in, locale string out. */
    @Composable
    fun span(seconds: Double): String {
        val days = seconds / 86_400
        return when {
            // From two years the integer-years string is used. Between one and two years a decimal
            // is kept.
            days >= 730 -> stringResource(R.string.shm_stats_years_int, days / 365)
            days >= 365 -> stringResource(R.string.shm_stats_years_1dp, days / 365)
            // Months use 30.4 days each, so 90 days gives about 2.96 months.
            days >= 60 -> stringResource(R.string.shm_stats_months_int, days / 30.4)
            days >= 2 -> stringResource(R.string.shm_stats_days_int, days)
            else -> stringResource(R.string.shm_stats_hours_1dp, seconds / 3_600)
        }
    }

    /** Chance as a percent, or as "one in N" once it's too small to be worth a percent. */
    @Composable
    fun chance(d: Double): String = when {
        d <= 0 -> "—"
        // 0.995 and above shows "> 99%" instead of a percent.
        d >= 0.995 -> "> 99%"
        d >= 0.01 -> String.format(Locale.US, "%.1f%%", d * 100)
        // Two decimals here, e.g. 0.0045 is "0.45%". Below 0.001 it becomes "one in" round(1/d),
        // so 0.0002 is 5,000.
        d >= 0.001 -> String.format(Locale.US, "%.2f%%", d * 100)
        else -> stringResource(R.string.shm_stats_one_in, int((1 / d).roundToLong()))
    }

    /** Sats as BTC to 8 places. */
    fun btc(sats: Long): String =
        String.format(Locale.US, "%.8f BTC", sats / 100_000_000.0)

    /** Grouped integer (1,234,567), in the device locale. */
    fun int(n: Number): String =
        NumberFormat.getIntegerInstance().format(n)

    /** Seconds-since-epoch in, device-locale relative date out. */
    fun date(epochSeconds: Double?): String {
        // Null, zero or negative times show the em dash.
        if (epochSeconds == null || epochSeconds <= 0) return "—"
        return DateUtils.getRelativeTimeSpanString(
            (epochSeconds * 1000).toLong(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
        ).toString()
    }

    /** Shortens a long address to its first 6 and last 4 characters. */
    fun mask(a: String): String =
        if (a.contains("…") || a.count() <= 12) a else "${a.take(6)}…${a.takeLast(4)}"

    /** A running time in seconds as its two largest units: "3d 4h", "5h 12m", "40s". */
    fun uptime(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return when {
            s >= 86_400 -> "${s / 86_400}d ${s % 86_400 / 3_600}h"
            s >= 3_600 -> "${s / 3_600}h ${s % 3_600 / 60}m"
            s >= 60 -> "${s / 60}m"
            else -> "${s}s"
        }
    }

    /** Scientific notation, e.g. 1.23e+18. */
    fun sci(v: Double?): String =
        if (v == null) "—" else String.format(Locale.US, "%.2e", v)
}
