package com.dalvitor.pyblock.data.mesh

/** Routing state (ttl, isRSR) and the signature are mutable; identity fields are fixed. */
class MeshPacket(
    val type: Int,
    val senderID: ByteArray,
    val recipientID: ByteArray?,
    val timestamp: Long,
    val payload: ByteArray,
    var signature: ByteArray?,
    var ttl: Int,
    val version: Int = 1,
    val route: List<ByteArray>? = null,
    var isRSR: Boolean = false,
) {
    /**
     * Recomputed on every access.
     */
    val senderHex: String get() = senderID.toHex()
    val recipientHex: String? get() = recipientID?.toHex()

    /** Declared broadcast: recipientID is absent or *exactly* the 8-byte all-0xFF broadcast id. */
    val isBroadcast: Boolean get() = recipientID == null ||
        (recipientID.size == 8 && recipientID.all { it == 0xFF.toByte() })

    /**
     * Only ttl, signature and isRSR can differ. The byte arrays and route are the same instances
     * as the original, not copies.
     */
    fun copy(ttl: Int = this.ttl, signature: ByteArray? = this.signature, isRSR: Boolean = this.isRSR): MeshPacket =
        MeshPacket(type, senderID, recipientID, timestamp, payload, signature, ttl, version, route, isRSR)

    /**
     * Padding is on by default.
     */
    fun encode(padding: Boolean = true): ByteArray? = MeshCodec.encode(this, padding)

    /** Serialize with signature and ttl excluded (for sign/verify). */
    fun signingBytes(): ByteArray? = MeshCodec.encode(
        MeshPacket(type, senderID, recipientID, timestamp, payload, null, 0, version, route, false),
        true,
    )

    companion object {
        fun decode(data: ByteArray): MeshPacket? = MeshCodec.decode(data)
    }
}
