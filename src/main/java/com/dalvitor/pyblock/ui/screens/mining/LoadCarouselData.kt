package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.model.CarouselRing
import com.dalvitor.pyblock.data.model.CarouselStats
import com.dalvitor.pyblock.data.net.CarouselFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads the live ring and its stats while chain info and blocks load in parallel.
suspend fun CoroutineScope.loadCarouselData(
    setRing: (CarouselRing) -> Unit,
    setStats: (CarouselStats) -> Unit,
) {
    // Both loads start before the ring request so they overlap it; awaiting them last keeps this
    // from returning early.
    val shaChainInfoJob = async { ShaChainInfo.load() }
    val shaBlocksJob = async { ShaBlocksFeed.load() }
    val liveRing = CarouselFeed.live()
    if (liveRing != null) {
        setRing(liveRing)
    }
    // Stats are requested even for a null ring; a null result leaves either state unchanged.
    CarouselFeed.stats(liveRing)?.let(setStats)
    shaChainInfoJob.await()
    shaBlocksJob.await()
}
