package com.dalvitor.pyblock.data.mesh

/**
 * Turns an arbitrarily-chunked byte stream back into whole mesh packets.
 *
 *  - Padding between packets (a run of N bytes that each equal N, with N
 *    neither 0x01 nor 0x02) is discarded and is NOT part of any packet.
 *  - A byte that cannot start a packet is skipped; an implausible length or
 *    a buffer above [hardCap] resets the stream. A packet that is still
 *    incomplete [stallMs] after it was first awaited resets the stream.
 *
 * NOT thread-safe.
 */
class MeshStreamAssembler(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private var buf = ByteArray(0)
    private var pendingStartedAt: Long? = null
    private var pendingExpected: Int = 0

    private val hardCap = 8 * 1024 * 1024
    private val stallMs = 250L

    /** Feed a chunk; return every complete packet now buffered. */
    fun append(chunk: ByteArray): List<ByteArray> {
        if (chunk.isEmpty()) return emptyList()
        buf += chunk
        val out = mutableListOf<ByteArray>()

        if (buf.size > hardCap) { reset(); return out }

        while (true) {
            // Nothing is parsed until at least 22 bytes are buffered, so a short padding run or a
            // stray byte waits for more input.
            if (buf.size < 22) break
            val f = buf[0].toInt() and 0xFF
            if (f != 0x01 && f != 0x02) {
                // A whole padding run at the head is dropped at once; otherwise one byte is
                // skipped and any stall timing restarts.
                if (discardLeadingPadding()) continue
                dropFirst(1); pendingStartedAt = null; pendingExpected = 0
                continue
            }
            // Non-null is assumed only for first bytes 0x01 and 0x02, which the check above
            // guarantees.
            val hSize = MeshCodec.headerSize(f)!!
            val minH = hSize + 8
            if (buf.size < minH) break
            val flags = buf[11].toInt()
            val hasRecipient = flags and 0x01 != 0
            val hasSignature = flags and 0x02 != 0
            val isCompressed = flags and 0x04 != 0
            val hasRoute = f >= 2 && (flags and 0x08) != 0

            // Version 2 reads a 4-byte big-endian length from bytes 12..15, and version 1 reads 2
            // bytes from 12..13. For example, 00 00 01 00 gives 256.
            val payloadLen: Long = if (f == 0x02) {
                var v = 0L
                for (i in 12..15) v = (v shl 8) or (buf[i].toUByte().toLong())
                v
            } else {
                (((buf[12].toInt() and 0xFF) shl 8) or (buf[13].toInt() and 0xFF)).toLong()
            }

            // Total is header + 8 + payload, plus 8 for a recipient, 64 for a signature, and 1 + 8
            // per route entry. For example, payload 100 with recipient and signature gives hSize +
            // 180.
            var totalLen: Long = hSize + 8 + payloadLen
            if (hasRecipient) totalLen += 8
            if (hasSignature) totalLen += 64
            if (hasRoute) {
                val routeLenOffset = hSize + 8 + (if (hasRecipient) 8 else 0)
                // The route count byte is not buffered yet, so wait for more input.
                if (buf.size <= routeLenOffset) break
                val contentLen = buf[routeLenOffset].toInt() and 0xFF
                totalLen += 1L + contentLen * 8
            }

            if (isCompressed && payloadLen < (if (f == 0x02) 4 else 2)) {
                reset(); break
            }
            // The bounds are checked before toInt, so the conversion cannot wrap.
            if (totalLen <= 0 || totalLen > hardCap) { reset(); break }
            val total = totalLen.toInt()

            if (buf.size >= total) {
                pendingStartedAt = null; pendingExpected = 0
                out += buf.copyOfRange(0, total)
                dropFirst(total)
                discardLeadingPadding()
            } else {
                val now = clock()
                val started = pendingStartedAt
                // The timer restarts whenever the expected length changes. It is only checked when
                // append is called.
                if (started == null || total != pendingExpected) {
                    pendingStartedAt = now; pendingExpected = total
                } else if (now - started >= stallMs) {
                    reset()
                }
                break
            }
        }

        // Trailing padding is removed. A buffer holding only zero bytes is cleared.
        if (discardLeadingPadding()) return out
        if (buf.any { it != 0.toByte() }) return out
        reset()
        return out
    }

    private fun discardLeadingPadding(): Boolean {
        if (buf.isEmpty()) return false
        val first = buf[0].toInt() and 0xFF
        if (first == 1 || first == 2 || first <= 0 || first > buf.size) return false
        for (i in 0 until first) if ((buf[i].toInt() and 0xFF) != first) return false
        dropFirst(first)
        pendingStartedAt = null; pendingExpected = 0
        return true
    }

    // Copies the remaining bytes, so each drop costs the buffer length.
    private fun dropFirst(n: Int) { buf = buf.copyOfRange(n, buf.size) }
    private fun reset() { buf = ByteArray(0); pendingStartedAt = null; pendingExpected = 0 }
}
