package com.dalvitor.pyblock.data.mesh

import java.security.SecureRandom
import java.util.Locale

/** Mesh milestone 1: pure rules only.
 *  No Android types, no I/O, no clock — every function takes its inputs
 *  explicitly, so the whole surface is unit-testable in isolation. */
object MeshM1 {

    // -----------------------------------------------------------------
    // Capability flags — carried as a capabilities entry (type 52)
    // inside the sealed body.
    // -----------------------------------------------------------------

    /** Body type of the capability entry inside the sealed peer body. */
    const val CAPS_TYPE = 52

    /** bit0: the peer handles long private text. */
    const val LONG_TEXT = 1L

    /** This build's own flags. */
    const val OUR_CAPS = LONG_TEXT

    /** Type-52 body: type, version, u32 BE flags. */
    fun capsEncode(bits: Long): ByteArray {
        val b = ByteArray(6)
        b[0] = CAPS_TYPE.toByte()
        b[1] = 1
        b[2] = (bits ushr 24).toByte()
        b[3] = (bits ushr 16).toByte()
        b[4] = (bits ushr 8).toByte()
        b[5] = bits.toByte()
        return b
    }

    /** A decodable v1 caps entry → its bits (unknown bits kept as-is),
     *  else null. */
    fun capsDecode(body: ByteArray): Long? {
        // Takes the entry without its leading type byte, i.e. what follows the type that
        // capsEncode writes: 5 bytes, version then four flag bytes. Any other size or version
        // gives null rather than a guess.
        if (body.size != 5 || body[0] != 1.toByte()) return null
        var bits = 0L
        for (i in 1..4) bits = (bits shl 8) or (body[i].toLong() and 0xff)
        return bits
    }

    /** Whether the peer's capability bits include long text; unknown
     *  bits (null) mean no. */
    fun hasLongText(bits: Long?): Boolean = bits != null && (bits and LONG_TEXT) != 0L

    // -----------------------------------------------------------------
    // Identifier and text bounds.
    // -----------------------------------------------------------------

    const val ID_MAX = 64
    const val SHORT_MAX = 255
    const val TEXT_MAX = 4000

    /** Body type of a private long message. */
    const val LONG_TYPE = 50

    /** Sizes a private long body is zero-padded up to. */
    val BUCKETS = intArrayOf(256, 512, 1024, 2048, 4096, 8192)

    /** A private long body: type, version, u8 id len (1..64), id,
     *  u16 BE text len (1..4000), text, zero-padded to the smallest
     *  fitting bucket; null when a length is out of range. */
    fun longEncode(id: String, text: String): ByteArray? {
        val idb = id.toByteArray(Charsets.UTF_8)
        val txb = text.toByteArray(Charsets.UTF_8)
        // Both bounds count UTF-8 bytes, not characters, so multi-byte text reaches TEXT_MAX
        // sooner.
        if (idb.size !in 1..ID_MAX || txb.size !in 1..TEXT_MAX) return null
        val body = ByteArray(3 + idb.size + 2 + txb.size)
        body[0] = LONG_TYPE.toByte()
        body[1] = 1
        body[2] = idb.size.toByte()
        var p = 3
        idb.copyInto(body, p); p += idb.size
        body[p++] = (txb.size ushr 8).toByte()
        body[p++] = txb.size.toByte()
        txb.copyInto(body, p)
        // The largest possible body is 3 + 64 + 2 + 4000 = 4069 bytes, so first{} always finds a
        // bucket (4096). Example: an 8-byte id with 100 text bytes gives 113 bytes, padded to 256.
        val bucket = BUCKETS.first { it >= body.size }
        return body.copyOf(bucket)
    }

    /** Strict — null on ANY defect, including non-zero padding:
     *  two displayed strings or nothing. */
    fun longDecode(plain: ByteArray): Pair<String, String>? {
        if (plain.size < 6 || plain[0].toInt() and 0xff != LONG_TYPE ||
            plain[1] != 1.toByte()) return null
        val idLen = plain[2].toInt() and 0xff
        // Makes sure both text-length bytes exist before they are read just below.
        if (idLen !in 1..ID_MAX || plain.size < 3 + idLen + 2) return null
        val txLen = ((plain[3 + idLen].toInt() and 0xff) shl 8) or
            (plain[3 + idLen + 1].toInt() and 0xff)
        val end = 3 + idLen + 2 + txLen
        if (txLen !in 1..TEXT_MAX || end > plain.size) return null
        // Any non-zero byte after the text rejects the whole body. Trailing garbage is never
        // treated as padding.
        for (i in end until plain.size) if (plain[i] != 0.toByte()) return null
        val id = utf8OrNull(plain.copyOfRange(3, 3 + idLen)) ?: return null
        val text = utf8OrNull(plain.copyOfRange(3 + idLen + 2, end))
            ?: return null
        return id to text
    }

    /** Per-peer denial seconds after n failed attempts: 30·2^(n−1),
     *  capped at 600. */
    fun retryAfterS(attempts: Int): Long =
        minOf(RETRY_CAP_S, RETRY_BASE_S shl (attempts - 1).coerceIn(0, 20))

    /**
     * With these values, attempts 1..5 wait 30, 60, 120, 240 and 480 s, and from 6 on the 600 s
     * cap applies. Zero or negative attempts wait 30 s. Clamping the shift to 20 keeps the product
     * far below Long overflow.
     */
    const val RETRY_BASE_S = 30L
    const val RETRY_CAP_S = 600L

    enum class Due { DONE, EXPIRE, SEND, WAIT }

    /** How long an outbox entry is kept before it expires. */
    const val OUTBOX_KEEP_MS = 24L * 60 * 60 * 1000

    /** The outbox redelivery decision, evaluated in this order: an ack
     *  always wins, the 24 h expiry follows, an absent peer waits, then
     *  a first attempt or a return since the last attempt sends at once,
     *  otherwise the per-peer backoff applies. */
    fun outboxDue(
        writtenAt: Long,
        now: Long,
        acked: Boolean,
        present: Boolean,
        attempts: Int,
        lastAttempt: Long?,
        returnedSince: Boolean,
    ): Due {
        if (acked) return Due.DONE
        // Expiry is checked before presence, so entries for a peer that never returns still expire
        // after 24 h.
        if (now - writtenAt >= OUTBOX_KEEP_MS) return Due.EXPIRE
        if (!present) return Due.WAIT
        if (attempts == 0 || returnedSince) return Due.SEND
        // Reached only with attempts > 0. A missing timestamp sends at once rather than waiting
        // forever.
        if (lastAttempt == null) return Due.SEND
        // retryAfterS is in seconds, and the timestamps here are in milliseconds.
        return if (now - lastAttempt >= retryAfterS(attempts) * 1000)
            Due.SEND else Due.WAIT
    }

    const val OUTBOX_TOTAL = 1000
    const val OUTBOX_PER_PEER = 100

    /** Room for one more outbox entry, per peer and in total. */
    fun outboxAdmit(peerCount: Int, totalCount: Int): Boolean =
        peerCount < OUTBOX_PER_PEER && totalCount < OUTBOX_TOTAL

    // -----------------------------------------------------------------
    // Rekeying — evaluated per established pair.
    // -----------------------------------------------------------------

    const val REKEY_AGE_MS = 60L * 60 * 1000
    const val REKEY_MESSAGES = 1000L
    const val REKEY_QUIET_MS = 15_000L
    const val REKEY_RETRY_MS = 60_000L

    /** Due once the pair is old enough or has sent enough, has been
     *  quiet long enough, and no attempt was made within the retry
     *  interval. */
    fun rekeyDue(
        ageMs: Long,
        sent: Long,
        quietMs: Long,
        lastAttemptAgeMs: Long?,
    ): Boolean {
        // Either threshold alone is enough. Both the quiet and retry conditions must then also
        // hold.
        if (ageMs < REKEY_AGE_MS && sent < REKEY_MESSAGES) return false
        if (quietMs < REKEY_QUIET_MS) return false
        return lastAttemptAgeMs == null || lastAttemptAgeMs >= REKEY_RETRY_MS
    }

    // -----------------------------------------------------------------
    // Links: reconnect backoff 1 2 4 8 16 32 then 60 s.
    // -----------------------------------------------------------------

    /** Seconds to wait before the next address-level reconnect, given
     *  the consecutive failures seen so far. */
    fun reconnectDelayS(failures: Int): Int =
        if (failures in 0 until 6) intArrayOf(1, 2, 4, 8, 16, 32)[failures] else 60

    const val PENDING_CONNECTS = 6
    const val IN_LINKS = 16
    const val OUT_LINKS = 6
    const val LINK_REPLACE_SILENT_MS = 30_000L
    const val LINK_CLAIM_KEEP_MS = 60_000L
    const val LINK_IDLE_MS = 90_000L
    const val PEER_LIST_BATCH_MS = 100L
    const val TXACK_HOPS_MAX = 7

    const val NEARBY_ABSENT_MS = 10L * 60 * 1000
    const val NEARBY_EVERY_MS = 30L * 60 * 1000

    // -----------------------------------------------------------------
    // Scheduling — the radio policy stays pure so it can be tuned.
    // -----------------------------------------------------------------

    /** Radio operating point, chosen per app state. */
    enum class ScanMode { FOREGROUND, BACKGROUND, SAVER }

    /** The scan duty pair for the current scan mode. */
    fun scanDuty(foreground: Boolean, battery: Int?, charging: Boolean): Pair<Int, Int> =
        when (scanMode(foreground, battery, charging)) {
            ScanMode.SAVER -> 1 to 29
            ScanMode.FOREGROUND -> 8 to 2
            ScanMode.BACKGROUND -> 2 to 28
        }

    /**
     * SAVER is checked first, so a foreground app on a low battery still scans in saver mode. A
     * null battery level never selects SAVER.
     */
    fun scanMode(foreground: Boolean, battery: Int?, charging: Boolean): ScanMode =
        when {
            // The saver wins over foreground: below 20 % and not charging.
            battery != null && battery < 20 && !charging -> ScanMode.SAVER
            foreground -> ScanMode.FOREGROUND
            else -> ScanMode.BACKGROUND
        }

    /** 8 h without company, or a battery below the critical level while
     *  not charging, stops the mesh. */
    const val AUTO_STOP_ALONE_MS = 8L * 60 * 60 * 1000
    const val AUTO_STOP_BATTERY = 15

    fun autoStop(
        aloneMs: Long,
        battery: Int?,
        charging: Boolean,
    ): Boolean {
        // A null battery level never counts as low. Since 15 is below the saver threshold of 20,
        // the saver scan mode applies before the stop does.
        val lowBattery = battery != null && battery < AUTO_STOP_BATTERY && !charging
        return lowBattery || aloneMs >= AUTO_STOP_ALONE_MS
    }

    private val NICK = Regex("^anon[0-9]{4}$")
    private val OLD_DEFAULT = Regex("^pyb-[0-9a-f]{4}$")

    /** Auto-nickname shape: `anonNNNN`. */
    fun isDefaultNickname(s: String): Boolean = NICK.matches(s)

    /**
     * nextInt(10000) yields 0..9999 and %04d zero-pads it, so the result always matches
     * isDefaultNickname. Locale.ROOT keeps the digits ASCII.
     */
    fun randomNickname(rnd: SecureRandom = SecureRandom()): String =
        "anon%04d".format(Locale.ROOT, rnd.nextInt(10000))

    /** The previous default nickname shape. */
    fun isOldDefault(s: String): Boolean = OLD_DEFAULT.matches(s)

    /** Bounds, in seconds, of the quiet period of a fresh identity. */
    const val QUIET_MIN_S = 20
    /**
     * nextInt(41) yields 0..40, giving 20..60 s inclusive. newIdentityQuietMs repeats these bounds
     * as literals.
     */
    const val QUIET_MAX_S = 60

    /** A fresh identity stays quiet for a random 20–60 s. */
    fun newIdentityQuietMs(rnd: SecureRandom = SecureRandom()): Long =
        (20 + rnd.nextInt(41)) * 1000L

    /** "Nobody else nearby" notice gate: a peer is absent long enough,
     *  and the notice was not shown within the last NEARBY_EVERY_MS. */
    fun nearbyNotice(absentMs: Long, lastNoticeAgeMs: Long?): Boolean =
        absentMs >= NEARBY_ABSENT_MS &&
            (lastNoticeAgeMs == null || lastNoticeAgeMs >= NEARBY_EVERY_MS)

    /** Whether `text` contains `@nick` (case-insensitive) not glued to
     *  other name characters. */
    fun mentions(text: String, nick: String): Boolean {
        if (nick.isBlank()) return false
        val token = "@" + nick.trim()
        var idx = text.indexOf(token, 0, ignoreCase = true)
        while (idx >= 0) {
            // The text's start and end count as boundaries, like a space.
            val before = if (idx == 0) ' ' else text[idx - 1]
            val end = idx + token.length
            val after = if (end < text.length) text[end] else ' '
            if (!before.isNameChar() && !after.isNameChar()) return true
            // The search resumes one character past the rejected match, so "@bobby @bob" still
            // finds the second, separate mention.
            idx = text.indexOf(token, idx + 1, ignoreCase = true)
        }
        return false
    }

    /** Ranges of tokens the renderer should highlight — the same
     *  boundary rules `mentions` uses. */
    fun mentionSpans(text: String): List<IntRange> {
        val spans = ArrayList<IntRange>()
        var i = 0
        while (i < text.length) {
            // An '@' preceded by a name character, as in "a@b", never starts a span.
            if (text[i] == '@' && (i == 0 || !text[i - 1].isNameChar())) {
                var j = i + 1
                while (j < text.length && text[j].isNameChar()) j++
                if (j > i + 1) { spans.add(i until j); i = j; continue }
            }
            i++
        }
        return spans
    }

    private fun Char.isNameChar() = isLetterOrDigit() || this == '_' || this == '-' || this == '.'

    /** A direct link this quiet is stale. */
    fun linkStale(silentMs: Long): Boolean = silentMs >= LINK_REPLACE_SILENT_MS

    /** Largest private text, in bytes, for a peer with or without long
     *  text support. */
    fun privateLimit(peerLong: Boolean): Int = if (peerLong) TEXT_MAX else SHORT_MAX

    /** Whether a private text of this size goes out as a long body. */
    fun usesLong(textBytes: Int, peerLong: Boolean): Boolean =
        textBytes > SHORT_MAX && peerLong && textBytes <= TEXT_MAX
}
