package com.dalvitor.pyblock.ui.screens.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.net.ApiClient
import com.dalvitor.pyblock.data.store.PoolDirectory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The WAVICLES detail screen's state: the last good [stats], whether a load runs, whether one has
 * finished ([loaded]) and whether the pool answered badly or not at all ([offline]).
 */
data class WaviclesUiState(
    val stats: WaviclesStats? = null,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val offline: Boolean = false,
)

/** Loads the WAVICLES pool's figures (and the pool directory its fees come from) for the detail screen. */
class WaviclesDetailViewModel : ViewModel() {
    private val _state = MutableStateFlow(WaviclesUiState())
    val state: StateFlow<WaviclesUiState> = _state.asStateFlow()

    init { refresh() }

    /** Loads again; a load already running is not doubled. */
    fun refresh() {
        if (_state.value.loading) return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            PoolDirectory.refresh()
            val got = runCatching { ApiClient.api.waviclesStats() }.getOrNull()
            // Only an ok answer for the SHA-256 chain is shown; a bad one keeps the last good stats.
            val good = got?.takeIf { it.ok == true && (it.chain == null || it.chain == "sha256") }
            _state.update {
                it.copy(stats = good ?: it.stats, loading = false, loaded = true, offline = good == null)
            }
        }
    }
}
