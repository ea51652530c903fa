package com.dalvitor.pyblock.ui.screens.cleanblocks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.data.model.CBBlock
import com.dalvitor.pyblock.data.model.CBDetail
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The clean-blocks screen's state: the rail of newest [blocks], the height that arrived while
 * watching ([justMined]), and the block opened in detail.
 */
data class CleanBlocksUiState(
    val blocks: List<CBBlock> = emptyList(),
    val loaded: Boolean = false,
    val justMined: Int? = null,
    val detail: CBDetail? = null,
    val detailLoading: Boolean = false,
)

/** Watches the newest blocks while [start]ed and loads one block's transactions on [open]. */
class CleanBlocksViewModel : ViewModel() {
    private val _state = MutableStateFlow(CleanBlocksUiState())
    val state: StateFlow<CleanBlocksUiState> = _state.asStateFlow()
    private var poll: Job? = null

    /** Polls the rail every half minute until [stop]. */
    fun start() {
        if (poll?.isActive == true) return
        poll = viewModelScope.launch {
            while (true) {
                load()
                delay(30_000)
            }
        }
    }

    fun stop() {
        poll?.cancel()
        poll = null
    }

    private suspend fun load() {
        val list = runCatching { ApiClient.api.cbBlocks() }.getOrNull()
        _state.update { s ->
            if (list == null) return@update s.copy(loaded = true)
            val top = list.maxOfOrNull { it.height }
            val before = s.blocks.maxOfOrNull { it.height }
            // A higher tip than the one already shown is a block mined while watching.
            val fresh = if (top != null && before != null && top > before) top else s.justMined
            s.copy(blocks = list.sortedByDescending { it.height }, loaded = true, justMined = fresh)
        }
    }

    /** Loads [b]'s transactions for the detail sheet. */
    fun open(b: CBBlock) {
        _state.update { it.copy(detailLoading = true) }
        viewModelScope.launch {
            val d = runCatching { ApiClient.api.cbDetail(b.height) }.getOrNull()
            _state.update { it.copy(detail = d, detailLoading = false) }
        }
    }

    fun close() = _state.update { it.copy(detail = null) }
}
