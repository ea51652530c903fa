/*
 * Suspending wrapper that hands the whole load to ShaChainInfo.load() and returns nothing.
 */
package com.dalvitor.pyblock.ui.screens.mining

private suspend fun loadSv2ShaChain() {
    ShaChainInfo.load()
}
