package com.dalvitor.pyblock.ui.screens.mining

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Runs one global refresh: sets the refreshing state, bumps [MiningModel.refreshTick],
 *  and clears the state again after 700ms. */
private suspend fun CoroutineScope.refreshOnce(refreshing: MutableState<Boolean>) {
    refreshing.value = true
    MiningModel.bumpRefresh()
    // A fixed 700ms hold, independent of when any triggered refresh completes.
    delay(700)
    refreshing.value = false
}
