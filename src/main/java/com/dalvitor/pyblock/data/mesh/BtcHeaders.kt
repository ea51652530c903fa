package com.dalvitor.pyblock.data.mesh

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Bitcoin header checking — pure data, no Android, no network.
 *
 * Everything here is checkable arithmetic over 80-byte headers:
 *  - **links**: bytes 4..36 of a header are the previous header's hash.
 *  - **difficulty**: recomputed from the 2016-block retarget rule using the headers' own
 *    timestamps.
 *  - **proof of work**: a header's hash must be at or below the target of its own bits.
 *  - **work**: a header's target may ease at most ×4 per 2016-block epoch past the checkpoint.
 *  - **Kyoto**: an optional known height and hash must match inside a window.
 */
object BtcHeaders {
    const val HEADER_LEN = 80
    const val INTERVAL = 2016
    const val TIMESPAN = 1_209_600L        // seconds in the two-week retarget window
    const val WINDOW = 144                 // 144 headers ≈ 24 h
    const val CHECKPOINT_HEIGHT = 969_696L
    const val CHECKPOINT_BITS = 386_014_960L // 0x17021ef0
    const val CHECKPOINT_HASH = "000000000000000000001e39df127cbab82a824ac43cfcdbf62e59f6a08b9f0b"

    /** Bitcoin's proof-of-work limit, 00000000FFFF…. */
    val POW_LIMIT: BigInteger = BigInteger("00000000FFFF0000000000000000000000000000000000000000000000000000", 16)

    /**
     * Reads four bytes as an unsigned little-endian value. Masking with 0xFF stops sign extension,
     * so the result lies in 0..4294967295.
     */
    fun le32(b: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = v or ((b[o + i].toLong() and 0xFF) shl (i * 8))
        return v
    }
    /**
     * Header layout: version at 0, previous hash at 4, merkle root at 36, time at 68, bits at 72,
     * nonce at 76.
     */
    fun time(raw: ByteArray): Long = le32(raw, 68)
    fun bits(raw: ByteArray): Long = le32(raw, 72)

    /** Double SHA-256. */
    private fun sha256d(b: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(md.digest(b))
    }

    /** Block hash, display order. */
    fun blockHash(raw: ByteArray): String = sha256d(raw).reversedArray().toHex()

    /** Previous-block hash, display order: where the proof puts this header on the chain. */
    fun prevHash(raw: ByteArray): String = raw.copyOfRange(4, 36).reversedArray().toHex()

    /** Expanded compact target; zero when the sign bit is set. */
    fun target(bits: Long): BigInteger {
        val e = (bits ushr 24).toInt()
        // The low 23 bits are the mantissa and the top byte is the size in bytes. For example,
        // 0x1d00ffff gives 0xffff shifted left 26 bytes, which is the pow limit.
        val m = bits and 0x7FFFFF
        if (bits and 0x800000 != 0L) return BigInteger.ZERO
        return if (e <= 3) BigInteger.valueOf(m ushr ((3 - e) * 8))
        else BigInteger.valueOf(m).shiftLeft((e - 3) * 8)
    }

    /** Core's compact encoding (GetCompact), so derived bits compare as the integers they are. */
    fun compact(t: BigInteger): Long {
        if (t.signum() == 0) return 0
        var size = (t.bitLength() + 7) / 8
        var m = (if (size >= 3) t.shiftRight((size - 3) * 8) else t.shiftLeft((3 - size) * 8)).toLong()
        // A mantissa with its top bit set would read back as negative, so it drops a byte and the
        // size grows. For example, 0x800000 encodes as 0x04008000.
        if (m and 0x800000 != 0L) { m = m ushr 8; size += 1 }
        return (size.toLong() shl 24) or m
    }

    /**
     * The retarget rule at an epoch boundary, clamped to ×4 either way, capped at the pow
     * limit. Null when the window-start timestamp is missing.
     */
    fun expectedBits(height: Long, prevBits: Long, prevTime: Long, timeAt: (Long) -> Long?): Long? {
        if (height % INTERVAL != 0L) return prevBits
        val windowStart = timeAt(height - INTERVAL) ?: return null
        // The span runs from the time at height − 2016 to the previous header's time, held within
        // 302,400..4,838,400 seconds.
        val span = (prevTime - windowStart).coerceIn(TIMESPAN / 4, TIMESPAN * 4)
        val next = target(prevBits).multiply(BigInteger.valueOf(span))
            .divide(BigInteger.valueOf(TIMESPAN)).min(POW_LIMIT)
        return compact(next)
    }

    /**
     * Whether compact [bits] at [height] carries enough work: its target may be at most the
     * checkpoint's, eased ×4 per 2016-block epoch past [cpHeight] and capped at the pow limit.
     * False at or below the checkpoint.
     */
    fun minWork(
        height: Long,
        bits: Long,
        cpHeight: Long = CHECKPOINT_HEIGHT,
        cpBits: Long = CHECKPOINT_BITS,
    ): Boolean {
        val ahead = height - cpHeight
        if (ahead <= 0) return false
        // Ceiling division: 1..2016 headers past the checkpoint count as one epoch and 2017 as
        // two, so even the first header may ease ×4.
        val epochs = -Math.floorDiv(-ahead, INTERVAL.toLong())
        val min = target(cpBits).shiftLeft(epochs.toInt() * 2).min(POW_LIMIT)
        val t = target(bits)
        return t.signum() > 0 && t <= min
    }

    /** Proof of work: the header's own double-SHA256, read little-endian, meets its target. */
    private fun meetsTarget(raw: ByteArray, bits: Long): Boolean {
        val h = sha256d(raw).reversedArray()
        return BigInteger(1, h) <= target(bits)
    }

    /**
     * Validates a batch from height [from], [prevRaw] immediately behind it at [prevHeight],
     * [timeAt] supplying timestamps for boundary-window blocks below the batch.
     * Verdicts: "ok", "link", "form", "bits", "pow", "work".
     */
    fun headersAccept(
        prevRaw: ByteArray?, prevHeight: Long?,
        from: Long, batch: List<ByteArray>,
        timeAt: (Long) -> Long?,
    ): String {
        if (prevRaw == null || prevRaw.size != HEADER_LEN || prevHeight != from - 1) return "link"
        var prev: ByteArray = prevRaw
        // Seeded with the previous header, so boundary lookups find batch timestamps before
        // falling back to timeAt.
        val times = hashMapOf(prevHeight to time(prevRaw))
        var hash = blockHash(prevRaw)
        batch.forEachIndexed { i, raw ->
            if (raw.size != HEADER_LEN) return "form"
            // Checks run link, bits, pow, work, and the first failure is the verdict. An empty
            // batch after a valid predecessor is "ok".
            if (prevHash(raw) != hash) return "link"
            val h = from + i
            val bits = bits(raw)
            val expected = expectedBits(h, bits(prev), time(prev)) { times[it] ?: timeAt(it) }
            if (expected == null || bits != expected) return "bits"
            if (!meetsTarget(raw, bits)) return "pow"
            // Each header must also carry at least the checkpoint's work.
            if (!minWork(h, bits)) return "work"
            times[h] = time(raw)
            hash = blockHash(raw)
            prev = raw
        }
        return "ok"
    }

    /**
     * Checks a window of headers starting at [from]: the first on its own work, the rest as a
     * chain behind it, then the optional [kyoto] height and hash. Verdicts as above plus "kyoto".
     */
    fun windowAccept(
        from: Long, batch: List<ByteArray>,
        firstTime: Long?, kyoto: Pair<Long, String>?,
    ): String {
        // The window must start past the checkpoint and its first header carry enough work.
        if (batch.isEmpty() || from <= CHECKPOINT_HEIGHT) return "work"
        if (batch[0].size != HEADER_LEN) return "form"
        // The first header has no predecessor here, so its bits are checked only through its own
        // proof of work and minWork.
        val floorBits = bits(batch[0])
        if (!meetsTarget(batch[0], floorBits)) return "pow"
        if (!minWork(from, floorBits)) return "work"
        if (batch.size > 1) {
            // expectedBits asks only for epoch-start heights. firstTime answers for those, and
            // when it is null a boundary inside the window fails as "bits".
            val verdict = headersAccept(
                batch[0], from, from + 1, batch.drop(1)
            ) { h -> firstTime.takeIf { h % INTERVAL == 0L } }
            if (verdict != "ok") return verdict
        }
        // A known height and hash, checked when it falls inside the window.
        if (kyoto != null) {
            val (height, hash) = kyoto
            // A kyoto height outside the window is not checked, so it leaves the verdict "ok".
            if (height in from until from + batch.size &&
                blockHash(batch[(height - from).toInt()]) != hash.lowercase(Locale.ROOT)
            ) return "kyoto"
        }
        return "ok"
    }

    /**
     * An Esplora JSON block header rebuilt into raw wire bytes. Null when a field is missing
     * or malformed, or the rebuilt header's hash disagrees with its id.
     */
    fun esploraRaw(o: JsonObject): ByteArray? = runCatching {
        // A missing key or a non-primitive value fails the cast, and runCatching turns every such
        // throw into null.
        fun prim(k: String) = o[k] as JsonPrimitive
        // Numbers must be unquoted and fit an unsigned 32-bit value. They are written
        // little-endian.
        fun u32(k: String) = prim(k).content.let { require(!prim(k).isString); it.toLong() }
            .also { require(it in 0..0xFFFFFFFFL) }
            .let { v -> ByteArray(4) { i -> ((v ushr (i * 8)) and 0xFF).toByte() } }
        fun h32(k: String) = prim(k).let { require(it.isString); it.content.hexToBytes() }
            ?.also { require(it.size == 32) }?.reversedArray()!!
        val id = prim("id").content.also { require(prim("id").isString) }.lowercase(Locale.ROOT)
        val raw = u32("version") + h32("previousblockhash") + h32("merkle_root") +
            u32("timestamp") + u32("bits") + u32("nonce")
        // The rebuilt hash must equal the lowercased id, so any altered field is rejected.
        if (raw.size != HEADER_LEN || blockHash(raw) != id) null else raw
    }.getOrNull()

    /** Raw header from an Esplora JSON body; see the JSON overload. */
    fun esploraRaw(json: String): ByteArray? =
        runCatching { Json.parseToJsonElement(json) as JsonObject }.getOrNull()
            ?.let { esploraRaw(it) }
}
