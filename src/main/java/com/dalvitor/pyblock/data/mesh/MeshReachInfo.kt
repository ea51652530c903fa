package com.dalvitor.pyblock.data.mesh

/** One peer's reachability evidence. All timestamps are epoch millis. */
data class MeshReachInfo(
    val peerID: String,
    /** EMA-smoothed RSSI in dBm (α=0.3); null until a sample lands. */
    val rssi: Double? = null,
    val rssiAt: Long = 0,
    /** Hop evidence: 0 = direct, >0 = relayed, null = unknown. */
    val hops: Int? = null,
    val hopsAt: Long = 0,
    val lastSeen: Long = 0,
)
