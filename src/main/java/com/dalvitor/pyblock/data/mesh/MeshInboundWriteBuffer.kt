package com.dalvitor.pyblock.data.mesh

/**
 * Rebuilds the frames centrals write to our characteristic. A plain write carries one whole frame
 * at offset 0; a long (prepared) write arrives as parts at rising offsets. Each device has one
 * buffer, bounded so a peer cannot hold more than [MAX_BYTES].
 *
 * Touched only from the mesh handler thread.
 */
internal class MeshInboundWriteBuffer {
    private val bufs = LinkedHashMap<String, ByteArray>()

    /**
     * Adds [value] at [offset] for [address]; returns the decoded packet and its frame bytes once
     * the buffer holds a whole frame, else null.
     */
    fun appendFrame(address: String, offset: Int, value: ByteArray): Pair<MeshPacket, ByteArray>? {
        // Offset 0 starts a new frame: a plain write, or the first part of a long one.
        val cur = if (offset == 0) ByteArray(0) else bufs[address] ?: return null
        // A part that leaves a gap, or one past the bound, drops what was gathered.
        if (offset > cur.size || offset + value.size > MAX_BYTES) {
            bufs.remove(address); return null
        }
        val next = cur.copyOf(offset) + value
        val packet = if (MeshCodec.isExactFrame(next)) MeshPacket.decode(next) else null
        if (packet != null) {
            bufs.remove(address)
            return packet to next
        }
        bufs.remove(address)
        bufs[address] = next
        while (bufs.size > MAX_DEVICES) bufs.remove(bufs.keys.first())
        return null
    }

    fun remove(address: String) {
        bufs.remove(address)
    }

    fun clear() = bufs.clear()

    private companion object {
        const val MAX_BYTES = 65_536
        const val MAX_DEVICES = 32
    }
}
