package com.dalvitor.pyblock.data.wallet

import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.ceil
import kotlin.math.max

/**
 * Fee presets derived from the mempool backend's recommended feerates, fetched at most once every
 * 60 seconds. Presets stay null until a usable response arrives.
 */
object FeeEstimates {
    data class Presets(val slow: Long, val normal: Long, val fast: Long)

    private val _presets = MutableStateFlow<Presets?>(null)
    val presets: StateFlow<Presets?> = _presets.asStateFlow()

    private val lock = Mutex()
    @Volatile private var fetchedAtMs = 0L

    /**
     * The mutex makes concurrent callers queue, so only one of them fetches in each 60-second
     * window.
     */
    suspend fun refresh(): Unit = lock.withLock {
        if (System.currentTimeMillis() - fetchedAtMs < 60_000) return
        // The timestamp is stamped before the fetch, so a failed or unusable response still blocks
        // retries for 60 seconds.
        fetchedAtMs = System.currentTimeMillis()
        val raw = runCatching { ApiClient.mempool.recommendedFees() }.getOrNull() ?: return
        fromRates(raw.hourFee, raw.halfHourFee, raw.fastestFee)?.let { _presets.value = it }
    }

    /** Monotone clamp of raw rates → Slow ≤ Normal ≤ Fast, each ≥1. Null if any rate
     *  is non-finite or ≤ 0. */
    fun fromRates(hour: Double, halfHour: Double, fastest: Double): Presets? {
        if (listOf(hour, halfHour, fastest).any { !it.isFinite() || it <= 0.0 }) return null
        // For example, rates 2.3, 1.0 and 5.0 give slow 3, normal max(3, 1) = 3 and fast 5.
        val slow = max(1L, ceil(hour).toLong())
        val normal = max(slow, ceil(halfHour).toLong())
        val fast = max(normal, ceil(fastest).toLong())
        return Presets(slow, normal, fast)
    }
}
