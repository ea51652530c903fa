package com.dalvitor.pyblock.data.mesh

/**
 * A parsed fragment of a logical mesh package.
 *
 * Payload layout:
 * ```
 *   fragmentId(8) | index(2) | total(2) | originalType(1) | chunk(N)
 * ```
 *
 * The key is the hex sender id + the hex fragment id, so two senders picking
 * the same fragment id can't collide.
 */
class MeshFragmentHeader private constructor(
    val key: String,
    val index: Int,
    val total: Int,
    val originalType: Int,
    val data: ByteArray,
    /** @see MeshPacket.isBroadcast */
    val isBroadcast: Boolean,
) {
    companion object {
        fun parse(p: MeshPacket): MeshFragmentHeader? {
            val payload = p.payload
            // 13 bytes covers id(8), index(2), total(2) and type(1). A header with an empty chunk
            // is still accepted.
            if (payload.size < 13) return null
            // Index and total are unsigned 16-bit big-endian values, e.g. bytes 0x01 0x02 give
            // 258.
            val index = (payload[8].toInt() and 0xff) shl 8 or (payload[9].toInt() and 0xff)
            val total = (payload[10].toInt() and 0xff) shl 8 or (payload[11].toInt() and 0xff)
            // Only 1 <= total <= 10000 and 0 <= index < total are accepted.
            if (total <= 0 || total > 10000 || index >= total) return null
            // A fragment must never wrap another fragment (type 32).
            if ((payload[12].toInt() and 0xff) == 32) return null
            // copyOf(8) pads or truncates the sender id to exactly 8 bytes before hex encoding.
            val key = p.senderID.copyOf(8).toHex() + ":" + payload.copyOfRange(0, 8).toHex()
            return MeshFragmentHeader(
                key,
                index,
                total,
                payload[12].toInt() and 0xff,
                payload.copyOfRange(13, payload.size),
                p.isBroadcast,
            )
        }
    }
}
