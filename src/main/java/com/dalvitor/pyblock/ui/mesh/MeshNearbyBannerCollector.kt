/*
 * Copies each string the flow emits into nameState, so Compose readers of that state see the
 * latest value.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MeshNearbyBannerCollector<T>(
    private val nameState: MutableState<String>,
) : FlowCollector<String> {
    /**
     * A later emission overwrites the earlier one.
     */
    override suspend fun emit(value: String) {
        nameState.value = value
    }
}
