package com.dalvitor.pyblock.data.mesh

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Mesh hardening.
 *
 * Pure decision rules for the multi-hop layer: relay filtering, flood and unconfirmed-tx
 * admission, header time checks, presence gates and the relay/lane budgets.
 */
object MeshHardening {

    // ─── Tunables ─────────────────────────────────────────────────────────────────────────────

    const val HS_GLOBAL_OWN = 60
    const val HS_GLOBAL_KNOWN = 30
    const val HS_GLOBAL_UNKNOWN = 30
    const val HS_GLOBAL_REACTIVE = 10
    const val HS_PER_PEER = 10

    /** Flood posts admitted via the first hop per rolling hour. */
    const val FLOOD_PER_FIRST_HOP_H = 20
    /** Unconfirmed txs held per origin. */
    const val TX_PER_ORIGIN = 5

    /** ≤ this many fragments of one object → a fragment is relayed regardless of relay class. */
    const val SMALL_FRAGMENTS = 4
    const val SMALL_MAX = 2048

    /** Presence freshness window. */
    const val PRESENCE_FRESH_MS = 60_000L
    /** One rolling window for every byte/frame meter. */
    const val RELAY_WINDOW_MS = 60_000L

    const val LINK_RELAY_BYTES = 512 * 1024
    const val NODE_RELAY_BYTES = 2 * 1024 * 1024
    const val LANE_FRAMES_PER_MIN = 2_000

    /** How far (seconds) a header time may lie ahead of now. */
    const val HEADER_FUTURE_S = 7200L
    /** Milliseconds a stored unconfirmed tx stays eligible to be kept. */
    const val TX_UNVOUCHED_TTL_MS = 24 * 60 * 60 * 1000L
    /** Peer capability bit 10; when set the peer gets the `code` view. */
    const val PAIR2_BIT = 1L shl 10
    /** Held unconfirmed txs before eviction starts. */
    const val TX_UNVOUCHED_SHARE = 25

    enum class Inbound(val wire: String) {
        CONTACT("contact"),
        KNOWN("known"),
        UNKNOWN("unknown");
    }

    /**
     * May this node flood-post: fewer than 100 posts in [floodRecent] and fewer than
     * [FLOOD_PER_FIRST_HOP_H] in [firstHopRecent] within the last hour (timestamps in seconds).
     */
    fun floodPostOk(floodRecent: List<Long>, firstHopRecent: List<Long>, now: Long): Boolean {
        // A post exactly 3600 s old has already left the window.
        val flood = floodRecent.count { now - it < 3600 }
        if (flood >= 100) return false
        val hop = firstHopRecent.count { now - it < 3600 }
        if (hop >= FLOOD_PER_FIRST_HOP_H) return false
        return true
    }

    sealed class TxLow {
        object Room : TxLow()
        data class Evict(val index: Int) : TxLow()
        object Refuse : TxLow()
    }

    /**
     * Admission of a new unconfirmed tx from [from]. [held] lists each stored tx's
     * `(origin, storedAt)`. Refuses at [TX_PER_ORIGIN] per origin, has room below
     * [TX_UNVOUCHED_SHARE], otherwise evicts the oldest entry of the origin holding the most
     * (ties go to the origin with the oldest entry). Returns an index into [held].
     */
    fun txLowAdmit(held: List<Pair<String, Long>>, from: String): TxLow {
        // Checked before the room test, so an origin already at the limit is refused even when the
        // store has room.
        if (held.count { it.first == from } >= TX_PER_ORIGIN) return TxLow.Refuse
        if (held.size < TX_UNVOUCHED_SHARE) return TxLow.Room
        // Example: A holds 3 entries and B holds 3, and B's oldest is older, so B is chosen and
        // its oldest entry's index is returned.
        val worst = held.indices
            .groupBy { held[it].first }
            .entries
            .sortedWith(compareByDescending<Map.Entry<String, List<Int>>> { it.value.size }
                .thenBy { e -> e.value.minOf { held[it].second } })
            .first()
            .value.minBy { held[it].second }
        return TxLow.Evict(worst)
    }

    /**
     * Checks the times of a header [batch] whose first header sits at height [from]. Each header
     * must have at least 72 bytes, a little-endian time at offset 68 above the median of the up
     * to 11 previous known times (from this batch or [timeAt]), and no more than
     * [HEADER_FUTURE_S] ahead of [nowS].
     */
    fun headersTimeOk(from: Long, batch: List<ByteArray>, timeAt: (Long) -> Long?, nowS: Long): Boolean {
        val seen = HashMap<Long, Long>()
        for ((i, header) in batch.withIndex()) {
            // Must come before the time read, which touches bytes up to index 71.
            if (header.size < 72) return false
            val height = from + i
            var time = 0L
            // Reads bytes 68..71 as an unsigned little-endian 32-bit value, so bytes 01 00 00 00
            // give 1, not 16777216.
            for (k in 0 until 4) time = time or ((header[68 + k].toLong() and 0xFF) shl (k * 8))
            // Heights that neither this batch nor timeAt can supply are skipped, so the median may
            // use fewer than 11 times.
            val previous = (1..11).mapNotNull { back ->
                val h = height - back
                seen[h] ?: timeAt(h)
            }.sorted()
            // Index size/2 is the true median for 11 times (index 5) and the upper middle for an
            // even count, e.g. index 2 of 4. With no earlier times this check is skipped.
            if (previous.isNotEmpty() && time <= previous[previous.size / 2]) return false
            if (time > nowS + HEADER_FUTURE_S) return false
            // Recorded so later headers in the same batch use this time ahead of whatever timeAt
            // returns for that height.
            seen[height] = time
        }
        return true
    }

    /** A stored unconfirmed tx is kept while less than [TX_UNVOUCHED_TTL_MS] has passed since [at]. */
    fun txUnvouchedKeep(at: Long, now: Long): Boolean = now - at < TX_UNVOUCHED_TTL_MS

    /** Whether [ts] lies within [max] of [now], bounds inclusive. */
    fun withinSkew(ts: Long, now: Long, max: Long): Boolean = ts >= now - max && ts <= now + max

    // ─── Relay filter ─────────────────────────────────────────────────────────────────────────

    /** Types relayed at any size. */
    val RELAY_FULL = setOf(1, 2, 3, 16, 17, 37)
    /** Types never relayed. */
    val NEVER_RELAYED = setOf(33, 34, 35, 41)

    /**
     * Relay admission by frame type. [fragOriginal]/[fragTotal] describe the fragmented object
     * when type == 32.
     */
    fun relayTypeOk(
        type: Int,
        frameLen: Int,
        signerKnown: Boolean = true,
        fragOriginal: Int? = null,
        fragTotal: Int? = null,
    ): Boolean {
        if (type in NEVER_RELAYED) return false
        if (type == 32) {
            // Fragments: relay if the original type is full-relay or the object is small in fragments.
            if (fragOriginal != null && fragOriginal in NEVER_RELAYED) return false
            return (fragOriginal != null && fragOriginal in RELAY_FULL) || (fragTotal ?: Int.MAX_VALUE) <= SMALL_FRAGMENTS
        }
        // Must stay before the RELAY_FULL check, since type 2 is full-relay only when its signer
        // is known.
        if (type == 2 && !signerKnown) return frameLen <= SMALL_MAX
        if (type in RELAY_FULL) return true
        return frameLen <= SMALL_MAX
    }

    enum class CodeView(val wire: String) {
        CODE("code"),
        UPDATE("update");
    }

    /** `code` if the peer sets [PAIR2_BIT] or its bits are unknown, otherwise `update`. */
    fun codeView(peerBits: Long?): CodeView = when {
        peerBits == null -> CodeView.CODE
        peerBits and PAIR2_BIT != 0L -> CodeView.CODE
        else -> CodeView.UPDATE
    }

    /** The out-of-band display code: 12 digits derived from both fingerprints (sorted) and the handshake hash. */
    fun pairingCode(fpA: String, fpB: String, handshakeHash: ByteArray): String {
        // Sorting makes both sides derive the same code whichever fingerprint each passes as fpA.
        val sorted = listOf(fpA.lowercase(), fpB.lowercase()).sorted()
        val material = "${sorted[0]}|${sorted[1]}|${handshakeHash.toHex()}|pyblock-mesh-verify-v2"
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        // First 8 digest bytes as an unsigned value % 10^12, zero-padded.
        var derived = 0L
        // Builds a big-endian 64-bit value; it may be negative as a signed Long, hence the
        // unsigned remainder below.
        for (i in 0 until 8) derived = (derived shl 8) or (digest[i].toLong() and 0xFF)
        val value = java.lang.Long.remainderUnsigned(derived, 1_000_000_000_000L)
        return value.toString().padStart(12, '0')
    }

    /**
     * Canonical form of an event made of exactly id/pubkey/sig/content/created_at/kind/tags:
     * fixed key order, numbers as numbers, no whitespace. Null if the input is not such an event.
     */
    fun canonicalEvent(json: String): String? {
        val ev = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject ?: return null
        // Exactly the seven fields; extra fields are refused, not dropped.
        if (ev.size != 7) return null
        fun str(k: String) = (ev[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun int(k: String): Long? {
            val p = ev[k] as? JsonPrimitive ?: return null
            // Fractions such as 1.5 and JSON null also fail toLongOrNull and reject the event.
            return if (p.isString) null else p.content.toLongOrNull()   // strict: "42" is not 42
        }
        val id = str("id") ?: return null; val pubkey = str("pubkey") ?: return null
        val sig = str("sig") ?: return null; val content = str("content") ?: return null
        val createdAt = int("created_at") ?: return null; val kind = int("kind") ?: return null
        // tags must be [[string...]...] exactly.
        val rawTags = ev["tags"] as? JsonArray ?: return null
        val tags = rawTags.map { row ->
            (row as? JsonArray)?.map { elt ->
                (elt as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            } ?: return null
        }
        // Arrays keep their order, numbers are emitted as numbers, and no whitespace survives.
        return buildJsonObject {
            // Keys are written in alphabetical order whatever order the input used.
            put("content", JsonPrimitive(content))
            put("created_at", JsonPrimitive(createdAt))
            put("id", JsonPrimitive(id))
            put("kind", JsonPrimitive(kind))
            put("pubkey", JsonPrimitive(pubkey))
            put("sig", JsonPrimitive(sig))
            put("tags", JsonArray(tags.map { row -> JsonArray(row.map { JsonPrimitive(it) }) }))
        }.toString()
    }

    // ─── Presence gates ───────────────────────────────────────────────────────────────────────

    fun presenceFresh(ageMs: Long): Boolean = ageMs <= PRESENCE_FRESH_MS

    /** The reactive gate: a verified announce, OR a pending one. */
    fun reactiveAllowed(hasVerifiedAnnounce: Boolean, hasPending: Boolean): Boolean =
        hasVerifiedAnnounce || hasPending

    // ─── Congestion: the lane frame budget ───
    /** Frames left in the per-minute lane budget. */
    fun laneFramesRoom(recent: List<Pair<Long, Int>>, nowMs: Long): Int {
        // A frame exactly 60000 ms old no longer counts. The clamp keeps the room from going
        // negative when the budget is overrun.
        val used = recent.filter { nowMs - it.first < RELAY_WINDOW_MS }.sumOf { it.second }
        return maxOf(0, LANE_FRAMES_PER_MIN - used)
    }

    // ─── The relay byte budget ───────────────────
    class RelayBudget {
        private class Slice(val at: Long, val bytes: Int)
        private val link = HashMap<String, ArrayDeque<Slice>>()
        private val node = ArrayDeque<Slice>()
        private fun trim(q: ArrayDeque<Slice>, now: Long) {
            /**
             * Trimming only from the front relies on slices being added with non-decreasing now.
             */
            while (q.isNotEmpty() && now - q.first().at >= RELAY_WINDOW_MS) q.removeFirst()
        }
        fun take(linkId: String, bytes: Int, now: Long): Boolean {
            trim(node, now)
            val q = link.getOrPut(linkId) { ArrayDeque() }
            trim(q, now)
            // Both limits are checked before anything is recorded, so a refusal leaves neither
            // meter charged. The link limit is 524288 bytes and the node limit is 2097152.
            if (q.sumOf { it.bytes } + bytes <= LINK_RELAY_BYTES &&
                node.sumOf { it.bytes } + bytes <= NODE_RELAY_BYTES) {
                q.addLast(Slice(now, bytes)); node.addLast(Slice(now, bytes))
                return true
            }
            // Drops the deque that getOrPut may have just created, so refused links leave no empty
            // entry behind.
            if (q.isEmpty()) link.remove(linkId)
            return false
        }

        /** Periodic hygiene: drop expired slices and links left empty. */
        fun prune(now: Long) {
            trim(node, now)
            link.entries.removeAll { (_, q) ->
                trim(q, now)
                q.isEmpty()
            }
        }

        /** Whole-budget reset. */
        fun clear() { link.clear(); node.clear() }
    }
}
