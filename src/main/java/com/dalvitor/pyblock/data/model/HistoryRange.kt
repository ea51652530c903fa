package com.dalvitor.pyblock.data.model

/**
 * A hashrate-chart range: its [label], the range key the server takes ([serverRange]), the span
 * in [hours] and the trailing window the client keeps ([windowSeconds]).
 */
enum class HistoryRange(val label: String, val serverRange: String, val hours: Int) {
    H1("1h", "1h", 1),
    D1("1d", "24h", 24),
    D7("7d", "7d", 24 * 7),
    D30("30d", "30d", 24 * 30);

    val windowSeconds: Long get() = hours * 3_600L
}
