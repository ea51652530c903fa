/*
 * Suspending wrapper that hands the whole load to ShaBlocksFeed.load() and returns nothing.
 */
package com.dalvitor.pyblock.ui.screens.mining

private suspend fun loadSv2Feed() {
    ShaBlocksFeed.load()
}
