package com.dalvitor.pyblock.ui.screens.stats

import com.dalvitor.pyblock.data.model.HashratePoint
import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.data.net.ApiClient

/**
 * Per-pool historical hashrate, normalised to [HashratePoint] (TH/s) so every
 * series plots on the same axis.
 *
 * Covers Wavicles (GH/s), DATUM, Carousel, SV2 and CHIRP.
 */
object ChartsRepo {

    /** One history of TH/s values for [pool] over [range], newest last. */
    suspend fun history(pool: ChartPool, range: HistoryRange): List<HashratePoint> {
        val raw: List<HashratePoint> = when (pool) {
            ChartPool.WAVICLES -> ApiClient.api.waviclesHistory(waviclesSpan(range)).points
                .mapNotNull { p -> p.hashrateGhs?.let { HashratePoint(p.t.toInt(), it / 1_000.0) } }
            ChartPool.DATUM -> ApiClient.api.datumHistory(range.serverRange)
                .map { HashratePoint(it.ts, it.hashrateTh) }
            ChartPool.CAROUSEL -> ApiClient.api.carouselHistory(range.serverRange)
                .map { HashratePoint(it.ts, it.hashrateTh) }
            ChartPool.SV2 -> ApiClient.api.sv2History(range.hours)
                .map { HashratePoint(it.ts, it.hashrateTh) }
            ChartPool.CHIRP -> ApiClient.api.chirpHistory(range.hours)
                .map { HashratePoint(it.ts, it.hashrateTh) }
        }
        return windowed(raw, range)
    }

    /** Wavicles history spans: 1H and 1D both use the 24h span. */
    private fun waviclesSpan(range: HistoryRange): String = when (range) {
        // No narrower span is requested for 1H; windowed trims this 24h series to the last hour.
        HistoryRange.H1, HistoryRange.D1 -> "24h"
        HistoryRange.D7 -> "7d"
        HistoryRange.D30 -> "30d"
    }

    /** Client-side trim to [range]'s trailing window, sorted by timestamp. */
    private fun windowed(raw: List<HashratePoint>, range: HistoryRange): List<HashratePoint> {
        // Timestamps are compared in seconds, so milliseconds are divided down; a point exactly at
        // the cutoff is kept.
        val cutoff = System.currentTimeMillis() / 1000 - range.windowSeconds
        return raw.filter { it.timestamp >= cutoff }.sortedBy { it.timestamp }
    }
}
