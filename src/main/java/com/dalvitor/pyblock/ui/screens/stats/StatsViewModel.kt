package com.dalvitor.pyblock.ui.screens.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.BlockOddsResponse
import com.dalvitor.pyblock.data.model.BlocksFeed
import com.dalvitor.pyblock.data.model.CarouselStats
import com.dalvitor.pyblock.data.model.ChirpStats
import com.dalvitor.pyblock.data.model.DatumStats
import com.dalvitor.pyblock.data.model.FoundBlock
import com.dalvitor.pyblock.data.model.HashratePoint
import com.dalvitor.pyblock.data.model.HistoryRange
import com.dalvitor.pyblock.data.model.SV2Stats
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the mining tab's pool view shows: each pool's figures, the found blocks, the chain tip and the chart. */
data class StatsUiState(
    val loading: Boolean = true,
    val wavicles: WaviclesStats? = null,
    /** True when the WAVICLES answer failed or was not a SHA-256 one; its figures are hidden then. */
    val wavOffline: Boolean = false,
    val chirp: ChirpStats? = null,
    val carousel: CarouselStats? = null,
    val sv2: SV2Stats? = null,
    val datum: DatumStats? = null,
    val odds: BlockOddsResponse? = null,
    val blocks: List<FoundBlock>? = null,
    /** Set when the pool API could not be reached at all. */
    val error: String? = null,
    val chartPool: ChartPool = ChartPool.WAVICLES,
    val chartRange: HistoryRange = HistoryRange.D1,
    val chartPoints: List<HashratePoint> = emptyList(),
    val chartLoading: Boolean = false,
)

/** Loads the pools' figures for the mining tab and the hashrate chart of the chosen pool and range. */
class StatsViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    @Volatile private var lastLoad = 0L
    private var chartJob: Job? = null

    init { loadChart() }

    /** Reloads every [POLL_MS] for as long as the caller's coroutine runs. */
    suspend fun pollStats() {
        while (true) {
            refresh(false)
            delay(POLL_MS)
        }
    }

    /** Loads everything at once; without [force], a load less than [MIN_GAP_MS] ago is kept. */
    suspend fun refresh(force: Boolean) {
        if (!force && System.currentTimeMillis() - lastLoad < MIN_GAP_MS) return
        lastLoad = System.currentTimeMillis()
        _state.update { it.copy(loading = true) }
        coroutineScope {
            val wav = async { runCatching { ApiClient.api.waviclesStats() }.getOrNull() }
            val chirp = async { runCatching { ApiClient.api.chirpStats() }.getOrNull() }
            val carousel = async { runCatching { ApiClient.api.carouselStats() }.getOrNull() }
            val sv2 = async { ApiClient.sv2PoolStats() }
            val datum = async { runCatching { ApiClient.api.datumStats() }.getOrNull() }
            val odds = async { runCatching { ApiClient.api.blockOdds() }.getOrNull() }
            val feed = async { runCatching { ApiClient.api.recentBlocks() }.getOrNull() }
            // Only a SHA-256 answer is shown, as in the WAVICLES section.
            val w = wav.await()?.takeIf { it.ok == true && (it.chain == null || it.chain == "sha256") }
            val c = chirp.await()
            val car = carousel.await()
            val s = sv2.await()
            val d = datum.await()
            val o = odds.await()
            val f = feed.await()
            // Each pool keeps its last figures when one answer fails.
            _state.update {
                it.copy(
                    loading = false,
                    wavicles = w ?: it.wavicles,
                    wavOffline = w == null,
                    chirp = c ?: it.chirp,
                    carousel = car ?: it.carousel,
                    sv2 = s ?: it.sv2,
                    datum = d ?: it.datum,
                    odds = o ?: it.odds,
                    // The public feed joined with the WAVICLES chain.
                    blocks = if (f != null) BlocksFeed.sha256(f, w?.blocks.orEmpty()) else it.blocks,
                    error = if (listOf(w, c, car, s, d, o, f).all { a -> a == null })
                        getApplication<Application>().getString(R.string.shm_mining_offline) else null,
                )
            }
        }
    }

    fun setChartPool(p: ChartPool) {
        if (p == _state.value.chartPool) return
        _state.update { it.copy(chartPool = p) }
        loadChart()
    }

    fun setChartRange(r: HistoryRange) {
        if (r == _state.value.chartRange) return
        _state.update { it.copy(chartRange = r) }
        loadChart()
    }

    // The points of the previous choice stay drawn until the new ones arrive; a newer choice
    // cancels the load of an older one.
    private fun loadChart() {
        val (pool, range) = _state.value.let { it.chartPool to it.chartRange }
        chartJob?.cancel()
        _state.update { it.copy(chartLoading = true) }
        chartJob = viewModelScope.launch {
            val points = runCatching { ChartsRepo.history(pool, range) }.getOrNull()
            ensureActive()
            _state.update { it.copy(chartLoading = false, chartPoints = points ?: it.chartPoints) }
        }
    }

    private companion object {
        const val POLL_MS = 30_000L
        const val MIN_GAP_MS = 10_000L
    }
}
