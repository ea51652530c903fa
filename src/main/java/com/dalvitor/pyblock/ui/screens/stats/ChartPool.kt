package com.dalvitor.pyblock.ui.screens.stats

/** The pools whose hashrate history the chart can show, with the label of each tab. */
enum class ChartPool(val display: String) {
    WAVICLES("WAVICLES"),
    DATUM("DATUM"),
    SV2("SV2"),
    CHIRP("CHIRP"),
    CAROUSEL("CAROUSEL"),
}
