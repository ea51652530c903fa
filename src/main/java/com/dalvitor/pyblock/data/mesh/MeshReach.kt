package com.dalvitor.pyblock.data.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Reachability per peer: RSSI + hops, fed from this device's own inbound
 * traffic.
 */
object MeshReach {

    private val _info = MutableStateFlow<Map<String, MeshReachInfo>>(emptyMap())
    val info: StateFlow<Map<String, MeshReachInfo>> = _info

    /** RSSI older than this stops feeding a new EMA. */
    const val RSSI_STALE_MS = 30_000L

    /** Higher hop counts can't replace a lower one within this window. */
    const val HOPS_WINDOW_MS = 60_000L

    /**
     * A fresh RSSI sample: smooth it (EMA) and keep the previous average only
     * while fresh. Samples failing validation return early and do not touch
     * the freshness window.
     */
    fun noteRssi(peerID: String, rssi: Int, now: Long = System.currentTimeMillis()) {
        // Zero and positive readings are not valid dBm samples; rejecting them here leaves rssiAt,
        // and so the freshness window, untouched.
        if (rssi !in -127..-1) return
        // The update may rerun this lambda when writers race, so it must only compute from map.
        _info.update { map ->
            val cur = map[peerID] ?: MeshReachInfo(peerID)
            // A sample at t=40 000 after one at t=10 000 is exactly 30 s old, so the EMA reseeds
            // from the new sample.
            val fresh = now - cur.rssiAt < RSSI_STALE_MS
            map + (peerID to cur.copy(
                rssi = MeshReachMath.ema(if (fresh) cur.rssi else null, rssi),
                rssiAt = now, lastSeen = now,
            ))
        }
    }

    /** Hop evidence: a lower count beats, and extends, a higher sighting. */
    fun noteHops(peerID: String, hops: Int, now: Long = System.currentTimeMillis()) {
        _info.update { map ->
            val cur = map[peerID] ?: MeshReachInfo(peerID)
            map + (peerID to merged(cur, hops, now))
        }
    }

    /**
     * Pure hop policy. Lower-or-equal evidence, or any evidence once the
     * window has passed, replaces the hop count and re-confirms hopsAt;
     * higher hops within the window only update lastSeen.
     */
    fun merged(cur: MeshReachInfo, hops: Int, now: Long): MeshReachInfo =
        if (cur.hops == null || cur.hops >= hops || now - cur.hopsAt >= HOPS_WINDOW_MS)
            /**
             * 3 hops at t=0, then 5 at t=10 s, keeps 3; 5 arriving at t=60 s replaces it.
             */
            cur.copy(hops = hops, hopsAt = now, lastSeen = now)
        else cur.copy(lastSeen = now)

    fun clear() {
        _info.value = emptyMap()
    }
}
