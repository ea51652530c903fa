/*
 * Suspends only until ShaBlocksFeed.load finishes, with no chain info load alongside it.
 */
package com.dalvitor.pyblock.ui.screens.mining

suspend fun loadChirpBlocks() {
    ShaBlocksFeed.load()
}
