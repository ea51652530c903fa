package com.dalvitor.pyblock.ui.screens.cleanblocks

import kotlinx.coroutines.awaitCancellation

/**
 * Drives the ViewModel's lifetime inside LaunchedEffect(Unit):
 * starts it, waits until cancelled, then stops it.
 */
internal suspend fun runCleanBlocksViewModel(vm: CleanBlocksViewModel) {
    vm.start()
    try {
        awaitCancellation()
    } finally {
        // Runs on cancellation too, so every start is matched by a stop when the effect leaves.
        vm.stop()
    }
}
