/*
 * Serializes MeshPacket objects into a big-endian binary frame and parses them back. encode may
 * compress the payload through MeshCompression and cuts or zero-fills every ID to 8 bytes. It then
 * writes the header, the optional recipient, route, original-length prefix, payload and signature,
 * and may pad the result through MeshPadding. decode and isExactFrame both run decodeCoreN on the
 * raw bytes first, and retry on MeshPadding.unpad output only when that is a different array. The
 * flag bits that encode sets are the ones decodeCoreN reads to decide which optional sections
 * follow the sender ID.
 */
package com.dalvitor.pyblock.data.mesh

import java.io.ByteArrayOutputStream

object MeshCodec {

    // v1 raster: version(1) type(1) ttl(1) ts(8) flags(1) payloadLen(2) senderID(8) = 22
    // v2 raster: same but payloadLen(4) = 24
    const val V1_HEADER = 14   // version..payloadLen (flags at offset 11)
    /**
     * Version 2 widens payloadLen to 4 bytes, so its header is 16 bytes, and with the sender ID a
     * frame is at least 24 bytes.
     */
    const val V2_HEADER = 16
    const val ID_SIZE = 8
    const val SIG_SIZE = 64
    const val FLAGS_OFFSET = 11

    /**
     * Flag bits are OR-ed into the single flags byte, e.g. recipient plus signature gives 0x03.
     */
    const val F_RECIPIENT = 0x01
    const val F_SIGNATURE = 0x02
    const val F_COMPRESSED = 0x04
    const val F_ROUTE = 0x08
    const val F_RSR = 0x10

    /**
     * decodeCoreN rejects a frame when this returns null, which happens for any version other than
     * 1 or 2.
     */
    fun headerSize(version: Int): Int? = when (version) {
        1 -> V1_HEADER
        2 -> V2_HEADER
        else -> null
    }

    fun encode(p: MeshPacket, padding: Boolean = true): ByteArray? {
        val v = p.version
        // Only versions 1 and 2 can be encoded, and any other version yields null.
        if (v != 1 && v != 2) return null

        var payload = p.payload
        var compressed = false
        var originalLen = 0
        val lenFieldBytes = if (v == 2) 4 else 2
        // Compression is tried only when the heuristic allows it and the original size fits the
        // length field that will carry it; if compress returns null, the plain payload is sent.
        if (MeshCompression.shouldCompress(payload)) {
            val maxLen: Long = if (v == 2) 0xFFFF_FFFFL else 0xFFFFL
            if (payload.size.toLong() <= maxLen) {
                val c = MeshCompression.compress(payload)
                if (c != null) {
                    compressed = true
                    originalLen = payload.size
                    payload = c
                }
            }
        }

        // Normalize and validate the route (v2 only).
        val route: List<ByteArray> =
            if (v < 2) emptyList()
            else (p.route ?: emptyList())
        // An empty hop ID fails the whole encode, and more than 255 hops cannot fit the one-byte
        // count; other hops are cut or zero-padded to 8 bytes below.
        for (h in route) if (h.isEmpty()) return null
        if (route.size > 255) return null
        val routeFixed = route.map { h ->
            ByteArray(ID_SIZE).also { h.copyInto(it, 0, 0, minOf(h.size, ID_SIZE)) }
        }

        // When compressed, the length field also covers the original-length prefix, e.g. 300
        // compressed bytes in v2 give 304, and v1 refuses anything over 0xFFFF.
        val payloadFieldLen = if (compressed) lenFieldBytes + payload.size else payload.size
        if (v == 1 && payloadFieldLen > 0xFFFF) return null

        val out = ByteArrayOutputStream(payload.size + 64)

        out.write(v and 0xFF)
        out.write(p.type and 0xFF)
        out.write(p.ttl and 0xFF)
        var ts = p.timestamp
        // The timestamp is written as 8 bytes, most significant first.
        for (i in 7 downTo 0) out.write(((ts ushr (8 * i)) and 0xFF).toInt())

        var flags = 0
        if (p.recipientID != null) flags = flags or F_RECIPIENT
        if (p.signature != null) flags = flags or F_SIGNATURE
        if (compressed) flags = flags or F_COMPRESSED
        // route is already empty for v1, so only v2 frames can carry the route flag.
        if (routeFixed.isNotEmpty() && v >= 2) flags = flags or F_ROUTE
        if (p.isRSR) flags = flags or F_RSR
        out.write(flags)

        // The write order from here must match the reads in decodeCoreN: length, sender,
        // recipient, route, original length, payload, signature.
        writeLen(out, payloadFieldLen.toLong(), lenFieldBytes)
        out.write(fixed8(p.senderID))
        p.recipientID?.let { out.write(fixed8(it)) }

        if (routeFixed.isNotEmpty()) {
            // The hop count takes one byte, which the 255 check above keeps in range.
            out.write(routeFixed.size)
            for (h in routeFixed) out.write(h)
        }

        if (compressed) writeLen(out, originalLen.toLong(), lenFieldBytes)
        out.write(payload)
        // The signature comes last, after the payload, and at most SIG_SIZE bytes of it are
        // written.
        p.signature?.let { out.write(it, 0, minOf(it.size, SIG_SIZE)) }

        var data = out.toByteArray()
        // Padding is appended after the signature, so the frame end that decodeCoreN reports comes
        // before it.
        if (padding) {
            val block = MeshPadding.optimalBlockSize(data.size)
            data = MeshPadding.pad(data, block)
        }
        return data
    }

    /**
     * Writes the low `bytes` bytes of v big-endian and drops higher bits, e.g. v=300 with 2 bytes
     * gives 0x01 0x2C.
     */
    private fun writeLen(out: ByteArrayOutputStream, v: Long, bytes: Int) {
        for (i in bytes - 1 downTo 0) {
            out.write(((v ushr (8 * i)) and 0xFF).toInt())
        }
    }

    /**
     * Shorter IDs end in zeros and longer ones are cut, e.g. a 5-byte ID gets three trailing zero
     * bytes.
     */
    private fun fixed8(id: ByteArray): ByteArray {
        val b = ByteArray(ID_SIZE)
        id.copyInto(b, 0, 0, minOf(id.size, ID_SIZE))
        return b
    }

    fun decode(data: ByteArray): MeshPacket? {
        // decodeCoreN ignores bytes after the frame, so trailing padding alone does not make this
        // first attempt fail.
        decodeCore(data)?.let { return it }
        val unpadded = MeshPadding.unpad(data)
        // Getting the same array back means nothing was stripped, so a retry would only repeat the
        // failed parse.
        if (unpadded === data) return null
        return decodeCore(unpadded)
    }

    /**
     * Unlike decode, this accepts a frame only when its parsed end equals the array length, either
     * of the raw bytes or of their unpadded form.
     */
    fun isExactFrame(raw: ByteArray): Boolean {
        decodeCoreN(raw)?.let { if (it.second == raw.size) return true }
        val unpadded = MeshPadding.unpad(raw)
        if (unpadded === raw) return false
        decodeCoreN(unpadded)?.let { if (it.second == unpadded.size) return true }
        return false
    }

    private fun decodeCore(raw: ByteArray): MeshPacket? = decodeCoreN(raw)?.first

    // Returns the packet plus the byte offset where the frame ends
    // (after the signature, before any padding).
    private fun decodeCoreN(raw: ByteArray): Pair<MeshPacket, Int>? {
        // Input shorter than a v1 header plus sender ID (22 bytes) is rejected before any read.
        if (raw.size < V1_HEADER + ID_SIZE) return null
        var pos = 0
        // These readers advance pos and return null when bytes run out, so each `?: return null`
        // turns truncated input into a null result instead of an exception.
        fun u8(): Int? = if (pos + 1 <= raw.size) raw[pos++].toInt() and 0xFF else null
        fun need(n: Int) = pos + n <= raw.size
        fun bytes(n: Int): ByteArray? {
            if (!need(n)) return null
            val a = raw.copyOfRange(pos, pos + n); pos += n; return a
        }
        fun u16(): Int? {
            if (!need(2)) return null
            val v = ((raw[pos].toInt() and 0xFF) shl 8) or (raw[pos+1].toInt() and 0xFF)
            pos += 2; return v
        }
        fun u32(): Long? {
            if (!need(4)) return null
            var v = 0L
            // Building the value in a Long keeps values up to 0xFFFFFFFF positive.
            for (i in 0 until 4) v = (v shl 8) or (raw[pos + i].toLong() and 0xFF)
            pos += 4; return v
        }

        val version = u8() ?: return null
        // Only versions 1 and 2 get past this check.
        if (version != 1 && version == 2) { /* ok */ } else if (version != 1) return null
        val hs = headerSize(version) ?: return null
        // For v2 this raises the minimum size to 24 bytes.
        if (raw.size < hs + ID_SIZE) return null   // sanity: room for sender at minimum

        val type = u8() ?: return null
        val ttl = u8() ?: return null
        var timestamp = 0L
        for (i in 0 until 8) timestamp = (timestamp shl 8) or (u8() ?: return null).toLong()
        val flags = u8() ?: return null

        val hasRecipient = (flags and F_RECIPIENT) != 0
        val hasSignature = (flags and F_SIGNATURE) != 0
        val isCompressed = (flags and F_COMPRESSED) != 0
        // A route flag on a v1 frame is ignored, in line with encode, which never writes a route
        // for v1.
        val hasRoute = version >= 2 && (flags and F_ROUTE) != 0
        val isRSR = (flags and F_RSR) != 0

        val lenFieldBytes = if (version == 2) 4 else 2
        val payloadLen: Long = if (version == 2) (u32() ?: return null) else (u16() ?: return null).toLong()
        // Lengths above this cap are rejected before any payload bytes are read or allocated.
        if (payloadLen < 0 || payloadLen > 1179760L) return null

        val senderID = bytes(ID_SIZE) ?: return null
        var recipientID: ByteArray? = null
        if (hasRecipient) recipientID = bytes(ID_SIZE) ?: return null

        var route: List<ByteArray>? = null
        if (hasRoute) {
            val count = u8() ?: return null
            // A zero hop count leaves route null rather than an empty list.
            if (count > 0) {
                val hops = ArrayList<ByteArray>(count)
                for (i in 0 until count) hops.add(bytes(ID_SIZE) ?: return null)
                route = hops
            }
        }

        // This per-type limit from MeshLimits bounds both an uncompressed length and the declared
        // original length of compressed data.
        val maxPayload = MeshLimits.maxPayloadBytes(type)
        val payload: ByteArray = if (isCompressed) {
            // The length field must at least cover the original-length prefix.
            if (payloadLen < lenFieldBytes) return null
            val originalLen: Long = if (version == 2) (u32() ?: return null) else (u16() ?: return null).toLong()
            if (originalLen < 0 || originalLen > maxPayload) return null
            // e.g. a v2 payloadLen of 104 leaves 100 compressed bytes after the 4-byte prefix.
            val compLen = (payloadLen - lenFieldBytes).toInt()
            if (compLen <= 0) return null
            val compData = bytes(compLen) ?: return null
            // Bound the decompressed allocation by the compressed size before inflating.
            if (originalLen > compData.size.toLong() * 1032L) return null
            // At this ratio, 10 compressed bytes may declare at most 10320 original bytes.
            val inflated = MeshCompression.decompress(compData, originalLen.toInt()) ?: return null
            // decompress can return fewer bytes than requested, and any mismatch with the declared
            // length rejects the frame.
            if (inflated.size.toLong() != originalLen) return null
            inflated
        } else {
            if (payloadLen > maxPayload) return null
            bytes(payloadLen.toInt()) ?: return null
        }

        var signature: ByteArray? = null
        // When the signature flag is set, exactly SIG_SIZE more bytes must follow.
        if (hasSignature) signature = bytes(SIG_SIZE) ?: return null

        // `pos` is now at the end of the frame; the signature (if any)
        // starts at pos - SIG_SIZE.
        val packet = MeshPacket(
            type = type, senderID = senderID, recipientID = recipientID,
            timestamp = timestamp, payload = payload, signature = signature,
            ttl = ttl, version = version, route = route, isRSR = isRSR
        )
        // pos now marks the frame end that isExactFrame compares with the array length.
        return packet to pos
    }
}
