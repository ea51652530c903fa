/*
 * Formatting helpers for mining data. They classify a worker by how old its last share is, read
 * hashrate text into TH/s, turn TH/s and difficulty back into short unit strings, and show
 * relative times. Because th and rate both work in TH/s, the output of th can go straight into
 * rate.
 */
package com.dalvitor.pyblock.ui.screens.address

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.WorkerInfo
import com.dalvitor.pyblock.ui.sha.Sha

object MiningFmt {
    enum class State(@StringRes val label: Int) {
        ONLINE(R.string.shmt_worker_status_online),
        STALE(R.string.shmt_worker_status_stale),
        OFFLINE(R.string.shmt_worker_status_offline);

        val color: Color get() = when (this) {
            ONLINE -> Sha.ok
            STALE -> Sha.warn
            OFFLINE -> Sha.danger
        }
    }

    /** Worker state by last share age: <10min online, <1h stale, else offline. */
    fun state(w: WorkerInfo): State {
        // Age is in seconds since lastshare. A lastshare in the future gives a negative age, which
        // counts as ONLINE.
        val age = System.currentTimeMillis() / 1000 - w.lastshare
        return when {
            age < 600 -> State.ONLINE
            age < 3600 -> State.STALE
            else -> State.OFFLINE
        }
    }

    /** Parse a hashrate string ("257.39 TH/s", "422 GH/s", "1.2 PH/s") to TH/s. */
    fun th(raw: String): Double {
        // For example, "422 GH/s" becomes "422G": the number plus an optional unit prefix.
        val s = raw.uppercase().replace(" ", "").replace("H/S", "").replace("H", "")
        val factors = mapOf('K' to 1e-9, 'M' to 1e-6, 'G' to 1e-3, 'T' to 1.0, 'P' to 1e3, 'E' to 1e6)
        // Empty input gives 0.0. A last character that is not a prefix means a bare number, taken
        // as TH/s.
        val u = s.lastOrNull() ?: return s.toDoubleOrNull() ?: 0.0
        if (u in factors) s.dropLast(1).toDoubleOrNull()?.let { return it * factors[u]!! }
        return s.toDoubleOrNull() ?: 0.0
    }

    /** Format TH/s to the largest sensible unit. */
    fun rate(th: Double): String {
        if (th <= 0) return "0 H/s"
        // Divisors are in TH/s and are tried largest first. For example, 0.422 matches 1e-3,
        // giving "422 GH/s"; values of 100 or more drop their decimals.
        for ((div, unit) in listOf(1e3 to "PH/s", 1.0 to "TH/s", 1e-3 to "GH/s", 1e-6 to "MH/s", 1e-9 to "KH/s")) {
            if (th >= div) {
                val v = th / div
                return (if (v >= 100) "%.0f".format(v) else "%.2f".format(v)) + " $unit"
            }
        }
        // This is reached only below 1e-9 TH/s.
        return "%.0f H/s".format(th * 1e12)
    }

    /** Difficulty scaled to the largest unit suffix. */
    fun diff(v: Double): String {
        for ((div, suf) in listOf(1e15 to "P", 1e12 to "T", 1e9 to "G", 1e6 to "M", 1e3 to "K")) {
            // For example, 1.5e12 gives "1.50T". Values under 1000 fall through to a rounded whole
            // number.
            if (v >= div) return "%.2f%s".format(v / div, suf)
        }
        return "%.0f".format(v)
    }

    @Composable
    fun ago(ts: Int): String {
        // The clamp makes future timestamps read as 0 seconds. Integer division floors, so 7300
        // seconds reads as 2 hours.
        val s = (System.currentTimeMillis() / 1000 - ts).coerceAtLeast(0).toInt()
        return when {
            s < 60 -> stringResource(R.string.shmt_mtool_s_ago, s)
            s < 3600 -> stringResource(R.string.shmt_mtool_m_ago, s / 60)
            s < 86400 -> stringResource(R.string.shmt_mtool_h_ago, s / 3600)
            else -> stringResource(R.string.shmt_mtool_d_ago, s / 86400)
        }
    }
}
