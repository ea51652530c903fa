package com.dalvitor.pyblock.ui.screens.nodemap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvitor.pyblock.data.model.LandRing
import com.dalvitor.pyblock.data.model.NodeMapData
import com.dalvitor.pyblock.data.net.ApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The node map's state: the peers' locations ([map], null when unreachable) and the coastlines. */
data class NodeMapUiState(
    val loading: Boolean = true,
    val map: NodeMapData? = null,
    val land: List<LandRing> = emptyList(),
)

/** Loads the node's peers with their locations and the coastline rings of the globe. */
class NodeMapViewModel : ViewModel() {
    private val _state = MutableStateFlow(NodeMapUiState())
    val state: StateFlow<NodeMapUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val land = async { runCatching { ApiClient.api.landRings() }.getOrNull().orEmpty() }
            val map = runCatching { ApiClient.api.nodeMap() }.getOrNull()
            _state.value = NodeMapUiState(loading = false, map = map, land = land.await())
        }
    }
}
