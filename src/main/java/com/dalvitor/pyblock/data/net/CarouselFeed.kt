package com.dalvitor.pyblock.data.net

import com.dalvitor.pyblock.data.model.CarouselRing
import com.dalvitor.pyblock.data.model.CarouselStats

/** The CAROUSEL pool's live ring and its figures from the pool API. */
object CarouselFeed {
    /** The ring as it stands now, or null when the pool can't be reached. */
    suspend fun live(): CarouselRing? = runCatching { ApiClient.api.carouselRing() }.getOrNull()

    /**
     * The pool's figures, or null when unreachable. A pool answer without a miner count takes the
     * [ring]'s member count.
     */
    suspend fun stats(ring: CarouselRing?): CarouselStats? {
        val s = runCatching { ApiClient.api.carouselStats() }.getOrNull() ?: return null
        return if (s.miners == null && ring != null) s.copy(miners = ring.totalMembers) else s
    }
}
