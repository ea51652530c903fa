package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.store.PoolDirectory
import kotlinx.coroutines.delay

/** Refresh the pool directory, load once, then reload every [periodMs] milliseconds. */
internal suspend fun pollSection(load: suspend () -> Unit, periodMs: Long) {
    PoolDirectory.refresh()
    load()
    // This never returns and stops only when the calling coroutine is cancelled.
    while (true) { delay(periodMs); load() }
}
