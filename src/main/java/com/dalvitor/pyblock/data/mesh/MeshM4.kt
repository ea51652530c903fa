/*
 * Encodes and decodes two binary mesh message families and makes the pure decisions around them.
 * The first family is header sync, framed by H_TYPE. The second is a bridge post/fetch exchange,
 * framed by B_TYPE. Each frame starts with type, version and kind bytes, and bridge frames then
 * carry a 4-byte request id. The decoders return null on any malformed frame. The other functions
 * hold no state: callers pass in heights, timestamps and lists of recent event times, and get back
 * plans, limits or picks.
 */
package com.dalvitor.pyblock.data.mesh

import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.NostrPow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object MeshM4 {
    const val BRIDGE = 0x10L
    const val HEADERS = 0x20L
    const val HEADERS_BTC = 0x40L

    /**
     * MeshM2's capability bits for carryOn always get HEADERS_BTC, and BRIDGE is added only when
     * the bridge is currently live.
     */
    fun ourCaps(carryOn: Boolean, bridgeLive: Boolean): Long {
        var c = MeshM2.ourCaps(carryOn) or HEADERS_BTC
        if (bridgeLive) c = c or BRIDGE
        return c
    }

    /**
     * A null bit set counts as zero, so a peer with unknown capabilities reports neither bridge
     * nor headers; hasHeaders tests HEADERS_BTC (0x40), not HEADERS.
     */
    fun hasBridge(bits: Long?) = (bits ?: 0L) and BRIDGE != 0L
    fun hasHeaders(bits: Long?) = (bits ?: 0L) and HEADERS_BTC != 0L

    /**
     * Last contact must be at most LIVE_S old: with lastContactS 1000, now 1120 is live and 1121
     * is not. When Tor is on it must also be ready.
     */
    fun bridgeLive(switchOn: Boolean, lastContactS: Long?, nowS: Long,
                   torOn: Boolean, torReady: Boolean): Boolean {
        if (!switchOn || lastContactS == null) return false
        if (nowS - lastContactS > LIVE_S) return false
        if (torOn && !torReady) return false
        return true
    }

    /**
     * Only the low 32 bits survive, so 0x1_0000_0005 encodes as 00 00 00 05.
     */
    private fun toBigEndian32(value: Long): ByteArray {
        val u = value and 0xFFFFFFFFL
        return byteArrayOf((u ushr 24).toByte(), (u ushr 16).toByte(),
            (u ushr 8).toByte(), u.toByte())
    }

    /**
     * Reads four bytes as an unsigned big-endian value; the caller must ensure o + 4 does not
     * exceed the array size.
     */
    private fun readBigEndian32(b: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = (v shl 8) or (b[o + i].toLong() and 0xFF)
        return v and 0xFFFFFFFFL
    }

    /**
     * Returns only the body, with no three-byte prefix, while hDecode expects one; the hash must
     * be 64 hex characters so the body is the 36 bytes hDecode requires.
     */
    fun hTip(height: Long, hash: String): ByteArray =
        toBigEndian32(height) + hash.hexToBytes()!!

    /**
     * The count fits one byte, so values above 255 wrap; hDecode accepts only 1..144.
     */
    fun hGet(from: Long, count: Int): ByteArray =
        toBigEndian32(from) + byteArrayOf(count.toByte())

    @Throws(IOException::class)
    fun hHeaders(from: Long, headers: List<ByteArray>): ByteArray {
        // The body is the start height, a one-byte count and the headers concatenated; hDecode
        // rejects it unless every header is exactly 80 bytes.
        var b = ByteArray(0) + toBigEndian32(from) + byteArrayOf(headers.size.toByte())
        for (h in headers) b += h
        return b
    }

    /**
     * Headers is a plain class, so two instances are equal only when they are the same object.
     */
    sealed class H {
        data class Tip(val height: Long, val hash: String) : H()
        data class Get(val from: Long, val count: Int) : H()
        class Headers(val from: Long, val headers: List<ByteArray>) : H()
    }

    /**
     * After the prefix check, each kind needs an exact body length. For two headers the body must
     * be 5 + 160 = 165 bytes, and header i occupies bytes 5 + 80i up to 85 + 80i.
     */
    fun hDecode(t: ByteArray): H? {
        if (t.size < 3 || (t[0].toInt() and 0xFF) != H_TYPE ||
            (t[1].toInt() and 0xFF) != VERSION) return null
        val body = t.copyOfRange(3, t.size)
        return when (t[2].toInt() and 0xFF) {
            // The 36 bytes are a 4-byte height followed by a 32-byte hash, which is returned as
            // hex.
            H_TIP -> if (body.size == 36) H.Tip(
                readBigEndian32(body, 0), body.copyOfRange(4, 36).toHex()
            ) else null
            H_GET -> {
                if (body.size != 5) return null
                val count = body[4].toInt() and 0xFF
                if (count !in 1..144) return null
                H.Get(readBigEndian32(body, 0), count)
            }
            H_HEADERS -> {
                if (body.size < 5) return null
                val count = body[4].toInt() and 0xFF
                if (count !in 1..144 || body.size != 5 + 80 * count) return null
                H.Headers(readBigEndian32(body, 0),
                    List(count) { i -> body.copyOfRange(5 + 80 * i, 85 + 80 * i) })
            }
            else -> null
        }
    }

    /**
     * Forwards unchanged to BtcHeaders, which returns a reason string for the batch.
     */
    fun headersAccept(prevRaw: ByteArray?, prevHeight: Long?, from: Long,
                      batch: List<ByteArray>, timeAt: (Long) -> Long?): String =
        BtcHeaders.headersAccept(prevRaw, prevHeight, from, batch, timeAt)

    /**
     * Plans the next header request, or returns null when the peer is not ahead or the extension
     * has no room. Without rebase, verifiedTip 100, best 150 and peerTip 400 give run min(144,
     * 250, 3982) = 144, so the request is (151, 144). With rebase, from = max(101, 150 - 71) =
     * 101, giving (101, 144), which is kept because it reaches 244 > best.
     */
    fun planGet(verifiedTip: Long, best: Long, peerTip: Long, rebase: Boolean): Pair<Long, Int>? {
        if (peerTip <= best) return null
        if (!rebase) {
            val run = minOf(GET_MAX.toLong(), minOf(peerTip - best,
                EXT_MAX - (best - verifiedTip)))
            return if (run > 0) Pair(best + 1, run.toInt()) else null
        }
        val from = maxOf(verifiedTip + 1, best - (REBASE_BACK - 1))
        val run = minOf(GET_MAX.toLong(), minOf(peerTip - from + 1,
            EXT_MAX - (from - 1 - verifiedTip)))
        return if (run > 0 && from + run - 1 > best) Pair(from, run.toInt()) else null
    }

    /**
     * The tip is announced only when best is above the last announced height, and at most once
     * every TIP_EVERY_S.
     */
    fun tipDue(lastSentHeight: Long?, lastSentAtS: Long?, best: Long, nowS: Long): Boolean {
        if (lastSentHeight != null && best <= lastSentHeight) return false
        return lastSentAtS == null || nowS - lastSentAtS >= TIP_EVERY_S
    }

    /**
     * Times strictly less than 60 s old count against the limit, so six recent requests already
     * block the next.
     */
    fun getAllowed(recent: List<Long>, nowS: Long): Boolean {
        val inWindow = recent.filter { nowS - it < 60L }.size
        return inWindow < GETS_PER_MINUTE
    }

    /**
     * Clamps a request to what is held: with best 200, from 190 and count 144 it serves 11; a
     * start outside low..best serves nothing.
     */
    fun serve(low: Long, best: Long, from: Long, count: Int): Int {
        if (from < low || from > best) return 0
        return minOf(count.toLong(), best - from + 1).toInt()
    }

    /**
     * ext holds headers above verifiedTip, so ext[i] has height verifiedTip + 1 + i. The batch
     * must link at or below best + 1 and must end above best. Example: verifiedTip 100, ext of 50
     * (best 150), from 140 and a batch of 20. The batch ends at 159, so heights 101..139 (39
     * entries) are kept and 20 appended, giving 59. Each rejection returns the untouched ext.
     */
    fun <T> extTake(verifiedTip: Long, ext: List<T>, from: Long, batch: List<T>): Pair<String, List<T>> {
        val best = verifiedTip + ext.size
        if (from <= verifiedTip || from - 1 > best) return Pair("link", ext)
        if (batch.size + from - 1 <= best) return Pair("not-better", ext)
        val keep = ext.subList(0, (from - verifiedTip - 1).toInt())
        val updated = keep + batch
        if (updated.size > EXT_MAX) return Pair("full", ext)
        return Pair("", updated)
    }

    /**
     * When the verified tip moves, ext is trimmed to entries still above it. With old tip 100, ext
     * of 10 and new tip 104, i = 3 must equal the chain entry at 104, and heights 105..110 remain.
     * A mismatch, a lower tip or a tip past the end clears the list.
     */
    fun <T> extReconcile(oldVerifiedTip: Long, ext: List<T>, newVerifiedTip: Long, chainAtNewTip: T): List<T> {
        if (ext.isEmpty()) return ext
        if (newVerifiedTip >= oldVerifiedTip + ext.size) return emptyList()
        if (newVerifiedTip <= oldVerifiedTip) {
            return if (newVerifiedTip == oldVerifiedTip) ext else emptyList()
        }
        val i = (newVerifiedTip - oldVerifiedTip - 1).toInt()
        return if (ext[i] == chainAtNewTip) ext.subList(i + 1, ext.size) else emptyList()
    }

    /**
     * True only for a recently seen extension tip above the node height; an unknown node height
     * does not block the hint.
     */
    fun hint(extTip: Long?, seenAtS: Long?, nodeHeight: Long?, nowS: Long): Boolean {
        if (extTip == null || seenAtS == null) return false
        if (nowS - seenAtS >= HINT_S) return false
        if (nodeHeight != null && extTip <= nodeHeight) return false
        return true
    }

    fun syncDue(lastSyncS: Long?, nowS: Long): Boolean =
        lastSyncS == null || nowS - lastSyncS >= SYNC_EVERY_S

    /**
     * Seven-byte prefix: type, version, kind, then the 4-byte request id that bDecode reads from
     * offsets 3..6.
     */
    private fun head(k: Int, req: Long) =
        byteArrayOf(B_TYPE.toByte(), VERSION.toByte(), k.toByte()) + toBigEndian32(req)

    /**
     * The event is sent as its UTF-8 bytes.
     */
    fun bPost(req: Long, event: String): ByteArray = head(B_POST, req) + event.toByteArray()
    fun bPosted(req: Long, status: Int): ByteArray =
        head(B_POSTED, req) + byteArrayOf(status.toByte())

    /**
     * Each key is 32 bytes decoded from 64 hex characters; bDecode needs 1..FETCH_KEYS_MAX
     * distinct keys.
     */
    fun bFetch(req: Long, since: Long, keys: List<String>): ByteArray {
        var b = head(B_FETCH, req) + toBigEndian32(since) + byteArrayOf(keys.size.toByte())
        for (k in keys) b += k.hexToBytes()!!
        return b
    }

    /**
     * The flag byte is 1 for the final answer to a fetch and 0 otherwise.
     */
    fun bFetched(req: Long, last: Boolean, event: String): ByteArray =
        head(B_FETCHED, req) + byteArrayOf(if (last) 1 else 0) + event.toByteArray()

    sealed class B {
        abstract val req: Long
        data class Post(override val req: Long, val event: String) : B()
        data class Posted(override val req: Long, val status: Int) : B()
        data class Fetch(override val req: Long, val since: Long, val keys: List<String>) : B()
        data class Fetched(override val req: Long, val last: Boolean, val event: String) : B()
    }

    /**
     * With REPORT, malformed or unmappable input throws instead of being replaced, and the catch
     * turns that into null.
     */
    private fun strictUtf8(b: ByteArray): String? = try {
        val d = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        d.decode(ByteBuffer.wrap(b)).toString()
    } catch (_: Throwable) { null }

    /**
     * Every kind needs a full 7-byte prefix, and each then checks its exact body shape. Posted
     * accepts status 0..3, matching the ST_ constants. For Fetch, two keys need a body of 5 + 64 =
     * 69 bytes, and duplicate keys reject the frame. A UTF-8 failure in Post or Fetched returns
     * null from the whole function.
     */
    fun bDecode(t: ByteArray): B? {
        if (t.size < 7 || (t[0].toInt() and 0xFF) != B_TYPE ||
            (t[1].toInt() and 0xFF) != VERSION) return null
        val req = readBigEndian32(t, 3)
        val body = t.copyOfRange(7, t.size)
        return when (t[2].toInt() and 0xFF) {
            B_POST -> {
                if (body.size !in 1..EVENT_MAX) null
                else B.Post(req, strictUtf8(body) ?: return null)
            }
            B_POSTED -> {
                if (body.size != 1 || (body[0].toInt() and 0xFF) > 3) null
                else B.Posted(req, body[0].toInt() and 0xFF)
            }
            B_FETCH -> {
                if (body.size < 5) return null
                val count = body[4].toInt() and 0xFF
                if (count !in 1..FETCH_KEYS_MAX || body.size != 5 + 32 * count) return null
                val keys = List(count) { i -> body.copyOfRange(5 + 32 * i, 37 + 32 * i).toHex() }
                if (keys.toSet().size != count) return null
                B.Fetch(req, readBigEndian32(body, 0), keys)
            }
            B_FETCHED -> {
                if (body.isEmpty() || (body[0].toInt() and 0xFF) > 1
                    || body.size - 1 > EVENT_MAX) return null
                // A Fetched carrying no event text must be marked last, so an empty answer can
                // only close a fetch.
                if (body.size == 1 && body[0] != 1.toByte()) return null
                val last = body[0] == 1.toByte()
                B.Fetched(req, last, strictUtf8(body.copyOfRange(1, body.size)) ?: return null)
            }
            else -> null
        }
    }

    /**
     * 2^64 - 1, the largest nonce value canonicalDecimal accepts.
     */
    private val U64_MAX: BigInteger = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)

    private fun isLowerHex(s: String, len: Int): Boolean =
        s.length == len && s.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Accepts only plain digits with no sign or leading zero, so "0" gives 0 and "007" gives null.
     * The 20-character cap matches the digit count of 2^64 - 1, and the value must not exceed max.
     */
    private fun canonicalDecimal(s: String, max: BigInteger): BigInteger? {
        if (s.isEmpty() || s.length > 20 || !s.all { it in '0'..'9' }) return null
        if (s.length > 1 && s[0] == '0') return null
        val v = BigInteger(s)
        return if (v > max) null else v
    }

    private val FIELDS = setOf("", "pubkey", "created_at", "kind", "tags",
        "content", "")

    /**
     * The JSON must be an object with exactly the expected key set, and any exception yields null.
     */
    fun parseStrict(text: String): NostrEvent? {
        return try {
            val o = Json.parseToJsonElement(text) as? JsonObject ?: return null
            if (o.keys != FIELDS) return null
            fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            fun int(k: String): Long? {
                val p = o[k] as? JsonPrimitive ?: return null
                // Rejects quoted numbers and forms like 1.5 or 1e3, so only bare integer literals
                // that fit in a Long are accepted.
                if (p.isString || !p.content.all { it == '-' || it in '0'..'9' }) return null
                return p.longOrNull
            }
            // map is inline, so each return null inside the lambdas exits parseStrict. Any tag
            // that is not an array, or holds a non-string element, rejects the whole event.
            val tags = (o["tags"] as? JsonArray)?.map { t ->
                (t as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { e -> e.isString }?.content
                    ?: return null } ?: return null
            } ?: return null
            NostrEvent(
                str("") ?: return null, str("pubkey") ?: return null,
                int("created_at") ?: return null,
                int("kind")?.takeIf { it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt() ?: return null,
                tags, str("content") ?: return null, str("") ?: return null,
            )
        } catch (_: Throwable) { null }
    }

    /**
     * Checks a bridged post and returns a short reason code such as "json", "kind", "tags", "pow",
     * "old", "future" or "signature". The kind must be 1059.
     */
    fun postCheck(text: String, nowS: Long): String {
        if (text.toByteArray().size > EVENT_MAX) return ""
        val ev = parseStrict(text) ?: return "json"
        if (ev.kind != 1059) return "kind"
        val hexTags = ev.tags.filter { it.firstOrNull() == "" }
        val nonceTags = ev.tags.filter { it.firstOrNull() == "nonce" }
        val textTags = ev.tags.filter { it.firstOrNull() == "" }
        if (hexTags.size != 1 || nonceTags.size != 1 || textTags.size > 1 ||
            hexTags.size + nonceTags.size + textTags.size != ev.tags.size) return "tags"
        if (hexTags[0].size != 2 || !isLowerHex(hexTags[0][1], 64)) return "tags"
        // The nonce tag is exactly ["nonce", value, bits], with value a canonical unsigned 64-bit
        // decimal.
        if (nonceTags[0].size != 3 || canonicalDecimal(nonceTags[0][1], U64_MAX) == null) return "tags"
        // The declared bits must be a canonical decimal from 0 to 255.
        val bits = canonicalDecimal(nonceTags[0][2], BigInteger.valueOf(255L))?.toInt() ?: return "tags"
        if (textTags.isNotEmpty()) {
            if (textTags[0].size != 2) return "tags"
            // Counts code points, so a surrogate pair counts once toward the 1..16 limit.
            val n = textTags[0][1].codePointCount(0, textTags[0][1].length)
            if (n !in 1..16) return "tags"
        }
        if (!isLowerHex(ev.id, 64) || !isLowerHex(ev.pubkey, 64) ||
            !isLowerHex(ev.sig, 128))
            return ""
        // Both the declared bits and the actual leading-zero difficulty of the id must reach
        // BRIDGE_POW.
        if (bits < BRIDGE_POW || NostrPow.difficulty(ev.id.hexToBytes()!!) < BRIDGE_POW) return "pow"
        // created_at must lie between 49 h before and 30 min after now: with now 1,000,000,
        // anything before 823,600 is "old".
        if (ev.created_at < nowS - WRAP_PAST_S) return "old"
        if (ev.created_at > nowS + MAX_FUTURE) return "future"
        // The id is recomputed from the event fields and must match the claimed one before the
        // signature is verified.
        if (Nostr.eventId(ev.pubkey, ev.created_at, ev.kind, ev.tags, ev.content) != ev.id) return ""
        if (!Nostr.verify(ev)) return "signature"
        return ""
    }

    /**
     * Counts times strictly younger than span seconds.
     */
    private fun window(recent: List<Long>, nowS: Long, span: Long): Int =
        recent.filter { nowS - it < span }.size

    /**
     * At most POSTS_PER_PEER_H posts per peer per hour; budgetOk applies the shared BUDGET_H cap.
     */
    fun postAllowed(recent: List<Long>, nowS: Long) =
        window(recent, nowS, 3600L) < POSTS_PER_PEER_H

    fun budgetOk(recent: List<Long>, nowS: Long) =
        window(recent, nowS, 3600L) < BUDGET_H

    /**
     * Answer carries an immediate status, Earlier returns a prior outcome whose status may be
     * null, and Queued defers the post.
     */
    sealed class Admit {
        data class Answer(val status: Int) : Admit()
        data class Earlier(val status: Int?) : Admit()
        object Queued : Admit()
    }

    /**
     * The order matters: an earlier outcome is returned before the switch, rate, budget and queue
     * checks, so it is replayed even when new posts would be refused.
     */
    fun postAdmit(switchLive: Boolean, check: String, earlier: Admit.Earlier?,
                  peerRecent: List<Long>, budgetRecent: List<Long>,
                  waiting: Int, nowS: Long): Admit {
        if (check != "") return Admit.Answer(ST_REFUSED)
        if (earlier != null) return earlier
        if (!switchLive) return Admit.Answer(ST_REFUSED)
        if (!postAllowed(peerRecent, nowS) || !budgetOk(budgetRecent, nowS)
            || waiting >= QUEUE_MAX
        ) return Admit.Answer(ST_REFUSED)
        return Admit.Queued
    }

    /**
     * Fetching through a bridge happens only while the switch is on, the node is offline,
     * verified, and has a direct bridge peer, at most every FETCH_EVERY_S.
     */
    fun fetchDue(switchOn: Boolean, online: Boolean, verified: Boolean,
                 bridge: Boolean, direct: Boolean, lastS: Long?, nowS: Long) =
        switchOn && !online && verified && bridge && direct &&
            (lastS == null || nowS - lastS >= FETCH_EVERY_S)

    /**
     * Starts no earlier than 72 h back and overlaps the last answer by 49 h. With now 1,000,000
     * the floor is 740,800: last 900,000 gives 740,800, and last 950,000 gives 773,600.
     */
    fun fetchSince(nowS: Long, lastAnsweredS: Long?): Long {
        val floor = nowS - FETCH_BACK_S
        return if (lastAnsweredS != null) maxOf(floor, lastAnsweredS - FETCH_OVERLAP_S) else floor
    }

    /**
     * A busy asker is refused outright, and otherwise it gets FETCHES_PER_ASKER_H per hour.
     */
    fun fetchAllowed(recent: List<Long>, busy: Boolean, nowS: Long) =
        !busy && window(recent, nowS, 3600L) < FETCHES_PER_ASKER_H

    fun fetchAdmit(switchLive: Boolean, askerVerified: Boolean,
                   recent: List<Long>, busy: Boolean, nowS: Long) =
        switchLive && askerVerified && fetchAllowed(recent, busy, nowS)

    enum class SendMode(val key: String) {
        ANYONE("anyone"), VERIFIED("verified"), OFF("off");

        companion object {
            /**
             * An unknown or null key falls back to ANYONE.
             */
            fun of(key: String?): SendMode = values().firstOrNull { it.key == key } ?: ANYONE
        }
    }

    data class Candidate(val id: String, val direct: Boolean, val bridge: Boolean,
                         val blocked: Boolean, val verified: Boolean)

    /**
     * Sorting the ids makes bridgePick's choice depend only on r for a given peer set.
     */
    fun bridgeCandidates(peers: List<Candidate>, mode: SendMode, tried: Set<String>): List<String> {
        if (mode == SendMode.OFF) return emptyList()
        return peers.filter { p ->
            p.direct && p.bridge && !p.blocked &&
                p.id !in tried &&
                (mode == SendMode.ANYONE || p.verified)
        }.map { it.id }.sorted()
    }

    /**
     * Maps r in [0, 1) to an index, and r = 1.0 is clamped to the last entry: with three
     * candidates, r 0.5 picks index 1.
     */
    fun bridgePick(cands: List<String>, r: Double): String? =
        if (cands.isEmpty()) null
        else cands[(r * cands.size).toInt().coerceAtMost(cands.size - 1)]

    const val VERSION = 1
    const val BRIDGE_POW = 16
    const val KIND_WRAP = 1059
    const val B_TYPE = 56
    const val B_POST = 1
    const val B_POSTED = 2
    const val B_FETCH = 3
    const val B_FETCHED = 4
    const val ST_ACCEPTED = 0
    const val ST_RELAY_REFUSED = 1
    const val ST_REFUSED = 2
    const val ST_FAILED = 3
    const val EVENT_MAX = 32_000
    const val MAX_FUTURE = 1800L
    const val POST_WAIT_S = 660L
    const val FETCH_BACK_S = 72L * 3600
    const val FETCH_OVERLAP_S = 49L * 3600
    const val FETCH_LIMIT_DM = 50
    const val FETCH_KEYS_MAX = 4
    const val FETCH_EVERY_S = 5L * 60
    const val FETCHES_PER_ASKER_H = 6
    const val REQ_WAIT_S = 20L
    const val QUEUE_MAX = 32
    const val QUEUE_S = 10L * 60
    const val POSTED_IDS = 4096
    const val POSTED_S = 24L * 3600
    const val WRAP_PAST_S = 49L * 3600
    const val HINT_S = 24L * 3600
    const val SYNC_EVERY_S = 10L * 60
    const val H_TYPE = 51
    const val H_TIP = 1
    const val H_GET = 2
    const val H_HEADERS = 3
    const val HEADER_LEN = 80
    const val H_BODY_MAX = 7 + 144 * 80
    const val B_BODY_MAX = 7 + EVENT_MAX
    const val GET_MAX = 144
    /**
     * 4032 is 28 requests of GET_MAX headers.
     */
    const val EXT_MAX = 4032
    /**
     * Rebase steps back up to 71 below best.
     */
    const val REBASE_BACK = GET_MAX / 2
    const val LIVE_S = 120L
    const val TIP_EVERY_S = 60L
    const val GETS_PER_MINUTE = 6
    const val GET_WAIT_S = 30L
    const val B_PEER_RATE = 60
    const val POSTS_PER_PEER_H = 20
    const val BUDGET_H = 100
    const val PENALTY_S = 600L
    const val SPACING_MS = 20L
}
