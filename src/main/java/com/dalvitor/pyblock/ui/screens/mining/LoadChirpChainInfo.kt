/*
 * Suspends only until ShaChainInfo.load finishes, with no blocks load alongside it.
 */
package com.dalvitor.pyblock.ui.screens.mining

suspend fun loadChirpChainInfo() {
    ShaChainInfo.load()
}
