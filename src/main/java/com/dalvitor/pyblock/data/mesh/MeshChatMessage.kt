package com.dalvitor.pyblock.data.mesh

/**
 * One message in the mesh chat room.
 */
data class MeshChatMessage(
    val id: String,
    val senderPeerID: String,
    val senderNickname: String,
    val content: String,
    val timestamp: Long,
    val mine: Boolean,
)
