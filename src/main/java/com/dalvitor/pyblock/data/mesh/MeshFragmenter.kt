package com.dalvitor.pyblock.data.mesh

import java.security.SecureRandom

/**
 * Splits an oversized mesh packet into FRAGMENT packets. Each fragment carries a
 * random 8-byte `fragmentId` plus its index/total and the ORIGINAL packet's
 * frame-type byte, so the receiver's [MeshFragmentAssembler] can reconstruct
 * the complete frame and decode it by type.
 *
 * [chunkSizeFor] derives the chunk size from the actual outgoing packet
 * (sender/route/recipient) minus the fragment header overhead.
 */
internal object MeshFragmenter {

    /** Default chunk for packets without a route. */
    const val DEFAULT_CHUNK = 469

    /** Frame bytes around a fragment's chunk. */
    private const val FRAGMENT_FRAME_OVERHEAD = 43

    private const val MIN_CHUNK = 64

    private val rng = SecureRandom()

    /** Per-fragment plaintext CHUNK size (bytes) for outgoing mesh traffic. */
    fun chunkSizeForLinkLimit(limit: Int): Int {
        // For example, a limit of 512 gives 512 - 43 = 469, which equals DEFAULT_CHUNK. Limits
        // below 107 still yield the 64-byte floor.
        return maxOf(MIN_CHUNK, limit - FRAGMENT_FRAME_OVERHEAD)
    }

    fun chunkSizeFor(p: MeshPacket, limit: Int): Int {
        val route = p.route.orEmpty()
        val hasRoute = route.isNotEmpty()
        // Packet header, sender id, optional recipient id, optional route and the
        // 13-byte fragment header.
        val base = (if (hasRoute) 16 else 14) +
                8 +
                (if (p.recipientID != null) 8 else 0) +
                (if (hasRoute) route.size * 8 + 1 else 0) +
                13
        // For example, no route with a recipient gives base 14+8+8+13 = 43, so limit 512 yields
        // 469. The limit is clamped to 512 first.
        return maxOf(MIN_CHUNK, minOf(limit, 512) - base)
    }

    /**
     * One id per logical packet, drawn from SecureRandom.
     */
    fun randomFragmentId(): ByteArray {
        val b = ByteArray(8)
        rng.nextBytes(b)
        return b
    }

    /**
     * Fragment [p] into chunks of at most [maxChunk] bytes (or a route-dependent
     * default). Returns null if the packet cannot be encoded or would need more
     * fragments than the 16-bit index allows — caller drops.
     *
     * [fragmentId] defaults to a fresh random value; the same id is used for
     * every chunk of one logical packet.
     */
    fun fragment(
        p: MeshPacket,
        pad: Boolean,
        maxChunk: Int?,
        fragmentId: ByteArray = randomFragmentId(),
    ): List<MeshPacket>? {
        val frame = p.encode(pad) ?: return null
        val route = p.route
        val hasRoute = !route.isNullOrEmpty()
        val baseChunk = if (hasRoute) {
            // For example, a 3-hop route gives 512 - (24 + 62) = 426.
            maxOf(MIN_CHUNK, 512 - (route!!.size * 8 + 62))
        } else {
            DEFAULT_CHUNK
        }
        // An explicit maxChunk below 64 is raised to 64.
        val chunkSize = maxOf(MIN_CHUNK, maxChunk ?: baseChunk)
        // For example, a 1000-byte frame with chunk 469 splits into 469, 469 and 62 bytes. Only
        // the last chunk can be short.
        val chunks = frame.indices
            .step(chunkSize)
            .map { i -> frame.copyOfRange(i, minOf(i + chunkSize, frame.size)) }
        // An empty frame yields no chunks. More than 65535 chunks cannot be written into the
        // 2-byte total field.
        if (chunks.isEmpty() || chunks.size > 0xFFFF) return null
        val routeKind = if (hasRoute) 2 else 1
        // Index and total are written big-endian in the same byte order MeshFragmentHeader.parse
        // reads them.
        return chunks.mapIndexed { index, chunk ->
            val head = byteArrayOf(
                (index ushr 8).toByte(), index.toByte(),
                (chunks.size ushr 8).toByte(), chunks.size.toByte(),
                p.type.toByte(),
            )
            // Type 32 is the FRAGMENT frame type.
            MeshPacket(
                32,
                p.senderID,
                p.recipientID,
                p.timestamp,
                fragmentId + head + chunk,
                null,
                p.ttl,
                routeKind,
                p.route,
                p.isRSR,
            )
        }
    }
}
