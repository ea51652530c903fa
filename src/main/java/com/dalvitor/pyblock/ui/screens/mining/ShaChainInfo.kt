package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.model.BlockOddsResponse
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared, cached view of a SHA chain's current network difficulty and block
 * height, filled either by [load] or by handing an already-fetched response
 * to [take].
 */
object ShaChainInfo {
    private val _difficulty = MutableStateFlow<Double?>(null)
    val difficulty: StateFlow<Double?> = _difficulty.asStateFlow()

    private val _tip = MutableStateFlow<Int?>(null)
    val tip: StateFlow<Int?> = _tip.asStateFlow()

    @Volatile
    private var last = 0L

    /** Fetches only if enough time has passed since the last attempt or no
     * difficulty is known yet, unless [force]. Failures are ignored. */
    suspend fun load(force: Boolean = false) {
        // While no difficulty is known, every call fetches. Otherwise there is at most one fetch
        // per two minutes.
        if (!force && System.currentTimeMillis() - last < 120_000 && _difficulty.value != null) return
        last = System.currentTimeMillis()
        // A failed fetch leaves everything cached unchanged.
        val odds = runCatching { ApiClient.api.blockOdds() }.getOrNull() ?: return
        take(odds)
    }

    /** Folds an already-fetched [BlockOddsResponse] into this cache. */
    fun take(o: BlockOddsResponse) {
        // Zero or negative fields keep the previous value.
        if (o.difficulty > 0) _difficulty.value = o.difficulty
        if (o.height > 0) _tip.value = o.height
        // A response taken from elsewhere also restarts the two-minute throttle.
        last = System.currentTimeMillis()
    }

    /** Expected seconds to find a block at the given hashrate, off the
     * shared difficulty. Returns null if either input isn't known yet. */
    fun expectedSeconds(hashesPerSecond: Double?, difficulty: Double? = _difficulty.value): Double? {
        val d = difficulty ?: return null
        val hs = hashesPerSecond ?: return null
        if (d <= 0 || hs <= 0) return null
        // Expected hashes per block are difficulty × 2^32. For example, difficulty 1e12 at 1e18
        // H/s gives about 4295 seconds.
        return d * 4294967296.0 / hs
    }

    /** Network hashrate in TH/s implied by [difficulty], assuming 600-second blocks. */
    fun networkTh(difficulty: Double?): Double? =
        difficulty?.let { it * 4294967296.0 / 600 / 1e12 }
}
