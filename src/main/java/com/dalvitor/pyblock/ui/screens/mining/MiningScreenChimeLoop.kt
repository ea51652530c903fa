package com.dalvitor.pyblock.ui.screens.mining

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Polls [ShaBlockChime] once right away and then every 60s. */
internal suspend fun CoroutineScope.runChimeLoop() {
    // Polling before the first delay avoids a 60s wait at start.
    ShaBlockChime.poll()
    while (true) { delay(60_000); ShaBlockChime.poll() }
}
