package com.dalvitor.pyblock.ui.mesh

import com.dalvitor.pyblock.data.mesh.MeshPeer
import com.dalvitor.pyblock.data.mesh.MeshReachMath

/**
 * Reach snapshot for one peer at render time. [bucket], [rssi] and [hops]
 * may be absent; [direct] marks a direct link.
 */
data class ReachRow(
    val peer: MeshPeer,
    val direct: Boolean,
    val bucket: MeshReachMath.Bucket?,
    val rssi: Double?,
    val hops: Int?,
    val lastSeen: Long,
)
