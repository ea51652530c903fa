package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.ui.screens.stats.StatsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Refreshes the pool stats (non-forced) and the pool directory every 30s. */
internal suspend fun CoroutineScope.refreshPoolLoop(vm: StatsViewModel) {
    while (true) {
        vm.refresh(false)
        PoolDirectory.refresh()
        // Runs until the scope is cancelled; delay is where cancellation ends it.
        delay(30_000)
    }
}
