package com.dalvitor.pyblock.data.mesh

import com.dalvitor.pyblock.data.nostr.Nostr
import fr.acinq.secp256k1.Secp256k1
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Mesh M5 — DM wrap frames and the probe/proof exchange. Pure: no sockets, no
 * BLE, no keystore, no clock (callers pass `nowS`), no UI.
 */
object MeshM5 {

    /** ecosystem-wide DM wrap kind (NIP-17). Everything else fails closed. */
    const val KIND_WRAP = 1059

    /** M5 frame version byte (`0x01`). */
    const val VERSION = 1

    /** M5 frame type byte — shared by all four subtypes ([PROBE]/[PROOF]/[WRAP]/[GOT]),
     * distinguished by the subtype byte that follows it. */
    const val TYPE = 0x39

    const val PROBE = 1
    const val PROOF = 2
    const val WRAP = 3
    const val GOT = 4

    /** Padding block size for a wrap frame. */
    const val PAD = 2048

    /** Largest wrap event, in UTF-8 bytes, that M5 carries. */
    const val WRAP_MAX = 60_000

    /** Largest wrap frame: [WRAP_MAX] bytes plus the header, on a padding boundary. */
    const val WRAP_TYPED_MAX = 61_440

    const val BODY_MAX = 61_440

    /** Probes allowed per peer per minute. */
    const val PROBES_PER_PEER = 16

    const val PROBE_WAIT_S = 10L

    const val NEG_DIRECT_S = 60L

    const val GOT_WAIT_S = 60L

    const val FANOUT = 8
    const val WRAPS_PER_PEER = 30
    const val WRAP_BYTES_PER_PEER = 512 * 1024

    const val LATE_S = 600L
    const val MAX_FUTURE = 1800L
    const val NEG_S = 600L

    /** How long a peer's proof for a key counts in [dmCandidates]. */
    const val PROVEN_S = 1800L

    const val WRAP_PAST_S = 176_400L  // 49 h

    /** Capability bit advertising DM-wrap support. */
    const val DMWRAP: Long = 128L

    const val SEEN_IDS = 4096
    const val SEEN_S = 86_400L
    const val LATE_MAX = 256

    /** Frames admitted per peer per minute. */
    const val PEER_RATE = 60
    const val MY_KEYS_MAX = 4
    const val HANDOFFS_MAX = 32

    /** GOT status codes. */
    const val ST_TAKEN = 0
    const val ST_REFUSED = 1
    const val ST_INVALID = 2

    /**
     * The two labels keep the mask HMAC and the key HMAC separate even though both are keyed from
     * z1.
     */
    const val LABEL = "pyblock-mesh-dmwrap-v1"
    const val WHO_LABEL = "pyblock-mesh-dmwrap-who-v1"

    /**
     * Resolved on first use, so the encode and decode paths never touch the secp256k1 library.
     */
    private val secp: Secp256k1 by lazy { Secp256k1.get() }

    sealed class X {
        abstract val req: Long

        class Probe(
            override val req: Long,
            val e: ByteArray,
            val encS: ByteArray,
            val check: ByteArray,
        ) : X()
        class Proof(override val req: Long, val answer: ByteArray) : X()
        data class Wrap(override val req: Long, val event: String) : X()
        data class Got(override val req: Long, val status: Int) : X()
    }

    fun ourCaps(carryOn: Boolean, bridgeLive: Boolean, dmOn: Boolean): Long =
        MeshM4.ourCaps(carryOn, bridgeLive) or (if (dmOn) DMWRAP else 0L)

    /**
     * Unknown capability bits (null) mean no DM-wrap support.
     */
    fun hasDmWrap(bits: Long?): Boolean = bits != null && (bits and DMWRAP) != 0L

    // --- helpers --------------------------------------------------------------

    private fun writeBe32(v: Long): ByteArray {
        val b = ByteArray(4)
        // Only the low 32 bits of v are written, so readBe32 always yields 0..4294967295.
        for (i in 0 until 4) b[3 - i] = (v ushr (8 * i)).toByte()
        return b
    }

    private fun head(kind: Int, req: Long): ByteArray =
        byteArrayOf((TYPE and 0xff).toByte(), VERSION.toByte(), (kind and 0xff).toByte()) + writeBe32(req)

    /** Smallest multiple of [PAD] that holds the 9-byte header and [n] body bytes —
     * a full block's wrap is padded to two. */
    fun wrapPadded(n: Int): Int = (n + 9 + PAD - 1) / PAD * PAD

    // --- frame encoders -------------------------------------------------------

    fun probe(req: Long, e: ByteArray, encS: ByteArray, check: ByteArray): ByteArray =
        head(PROBE, req) + e + encS + check

    fun proof(req: Long, answer: ByteArray): ByteArray = head(PROOF, req) + answer
    fun got(req: Long, status: Int): ByteArray = head(GOT, req) + byteArrayOf(status.toByte())

    /** Encode a wrap frame, padding to the next boundary (a full block lands on two). */
    fun wrap(req: Long, event: String): ByteArray? {
        val b = event.toByteArray(Charsets.UTF_8)
        if (b.isEmpty() || b.size > WRAP_MAX) return null
        // The new array is zero-filled, which gives the all-zero padding the decoder requires.
        val out = ByteArray(wrapPadded(b.size))
        head(WRAP, req).copyInto(out, 0)
        // The event length is stored as 2 big-endian bytes after the header. WRAP_MAX (60,000)
        // fits in 16 bits.
        out[7] = ((b.size ushr 8) and 0xff).toByte()
        out[8] = (b.size and 0xff).toByte()
        b.copyInto(out, 9)
        return out
    }

    // --- decode ---------------------------------------------------------------

    private fun strictUtf8(b: ByteArray): String? = try {
        // REPORT makes invalid UTF-8 throw, and the catch turns that into null. Bytes are never
        // silently replaced.
        StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(b))
            .toString()
    } catch (ex: Throwable) {
        null
    }

    private fun readBe32(b: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0 until 4) v = (v shl 8) or (b[o + i].toLong() and 0xff)
        return v
    }

    /** Strict decoder: any malformed frame yields null. */
    fun xDecode(t: ByteArray): X? {
        // Every frame starts with a 7-byte header: type, version, subtype, then the 4-byte
        // big-endian request id. Anything shorter, or with a different type or version, is
        // rejected before the subtype is read.
        if (t.size < 7 || (t[0].toInt() and 0xff) != TYPE || (t[1].toInt() and 0xff) != VERSION) return null
        val kind = t[2].toInt() and 0xff
        val req = readBe32(t, 3)
        val body = t.size - 7
        return when (kind) {
            PROBE -> {
                // A probe body is 80 bytes: 32 for e, 32 for encS and 16 for check.
                if (body != 80) return null
                X.Probe(req, t.copyOfRange(7, 39), t.copyOfRange(39, 71), t.copyOfRange(71, 87))
            }
            PROOF -> {
                if (body != 16) return null
                X.Proof(req, t.copyOfRange(7, 23))
            }
            WRAP -> {
                // A frame size off a block boundary or above 61,440 is rejected before the 2-byte
                // length is read.
                if (t.size % PAD != 0 || t.size > WRAP_TYPED_MAX || body < 2) return null
                val l = ((t[7].toInt() and 0xff) shl 8) or (t[8].toInt() and 0xff)
                // Only the canonical padding is accepted, so one event has exactly one frame size.
                // For example, l = 2039 must arrive as 2048 bytes and l = 2040 as 4096 bytes; a
                // frame with an extra zero block is refused.
                if (l !in 1..WRAP_MAX || 9 + l > t.size || t.size != wrapPadded(l)) return null
                // Padding must be all zero.
                for (i in (9 + l) until t.size) if (t[i].toInt() != 0) return null
                val s = strictUtf8(t.copyOfRange(9, 9 + l)) ?: return null
                X.Wrap(req, s)
            }
            GOT -> {
                if (body != 1) return null
                val st = t[7].toInt() and 0xff
                // Status bytes above ST_INVALID are rejected.
                if (st > ST_INVALID) return null
                X.Got(req, st)
            }
            else -> null
        }
    }

    // --- cryptography ---------------------------------------------------------

    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        return m.doFinal(data)
    }

    /** x-only public key (32-byte x coordinate) for a secp256k1 secret. */
    fun xOnly(secret: ByteArray): ByteArray {
        val c = secp.pubKeyCompress(secp.pubkeyCreate(secret))
        return c.copyOfRange(1, 33)
    }

    fun isPoint(x: ByteArray): Boolean {
        if (x.size != 32) return false
        return try {
            // Prefix 0x02 parses x as the even-Y compressed point. The parse throws when x is not
            // on the curve.
            secp.pubkeyParse(byteArrayOf(0x02) + x)
            true
        } catch (ex: Throwable) {
            false
        }
    }

    /** x-only ECDH: lift [bX] to even-Y, multiply by [a], return the x coordinate. */
    fun ecdh(a: ByteArray, bX: ByteArray): ByteArray? {
        if (bX.size != 32) return null
        return try {
            val lifted = secp.pubkeyParse(byteArrayOf(0x02) + bX)
            secp.pubKeyCompress(secp.pubKeyTweakMul(lifted, a)).copyOfRange(1, 33)
        } catch (ex: Throwable) {
            null
        }
    }

    private fun b(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

    /**
     * mask hides the prober's key, k is the HMAC key for check and answer, and check and answer
     * are the 16-byte frame values.
     */
    class Derived(val mask: ByteArray, val k: ByteArray, val check: ByteArray, val answer: ByteArray)

    fun derive(
        z1: ByteArray,
        z2: ByteArray,
        e: ByteArray,
        prober: ByteArray,
        prover: ByteArray,
        req: Long,
    ): Derived {
        val mask = hmac(z1, b(WHO_LABEL) + e)
        // The key is bound to both shared secrets, both peer ids, e and req, so an answer only
        // matches this exchange between this pair.
        val key = hmac(z1 + z2, b(LABEL) + prober + prover + e + writeBe32(req))
        // The "probe" and "proof" labels give check and answer independent values, so sending
        // check reveals nothing about answer. Both are cut to the 16 bytes the frames carry.
        val check = hmac(key, b("probe")).copyOf(16)
        val answer = hmac(key, b("proof")).copyOf(16)
        return Derived(mask, key, check, answer)
    }

    class Made(
        val e: ByteArray,
        val encS: ByteArray,
        val check: ByteArray,
        val answer: ByteArray,
        val z1: ByteArray,
        val z2: ByteArray,
        val d: Derived,
    )

    /** Prober step: builds a probe for the holder of [dX], hiding our key [s] under a mask. */
    fun probeMake(eph: ByteArray, s: ByteArray, dX: ByteArray, prober: ByteArray, prover: ByteArray, req: Long): Made? {
        /**
         * xOnly throws on an invalid secret, and that becomes null here.
         */
        val e = try {
            xOnly(eph)
        } catch (ex: Throwable) {
            return null
        }
        val sX = try {
            xOnly(s)
        } catch (ex: Throwable) {
            return null
        }
        val z1 = ecdh(eph, dX) ?: return null
        val z2 = ecdh(s, dX) ?: return null
        val d = derive(z1, z2, e, prober, prover, req)
        /**
         * encS is our x-only key XORed with a mask derived from z1. Only the holder of dX can
         * recompute z1 from e, rebuild the mask and recover the key.
         */
        val encS = ByteArray(32) { i -> (sX[i].toInt() xor d.mask[i].toInt()).toByte() }
        return Made(
            e,
            encS,
            d.check,
            d.answer,
            z1,
            z2,
            d,
        )
    }

    class Answer(val answer: ByteArray, val dX: ByteArray, val sX: ByteArray)

    /** Prover step: tries up to [MY_KEYS_MAX] own secrets and answers only for a known
     * [correspondent] whose check matches. */
    fun probeAnswer(
        secrets: List<ByteArray>,
        e: ByteArray,
        encS: ByteArray,
        check: ByteArray,
        prober: ByteArray,
        prover: ByteArray,
        req: Long,
        correspondent: (String) -> Boolean,
    ): Answer? {
        if (!isPoint(e) || encS.size != 32 || check.size != 16) return null
        /**
         * Capping the secrets bounds the ECDH and HMAC work a single probe can cause.
         */
        for (s in secrets.take(MY_KEYS_MAX)) {
            // x(s·lift(e)) equals x(eph·lift(dX)) because a point and its negation share an x
            // coordinate. The even-Y lift therefore never changes z1.
            val z1 = ecdh(s, e) ?: continue
            val mask = hmac(z1, b(WHO_LABEL) + e)
            val sX = ByteArray(32) { i -> (encS[i].toInt() xor mask[i].toInt()).toByte() }
            // Unknown senders are skipped before the second ECDH, so a probe from a stranger never
            // gets an answer.
            if (!isPoint(sX) || !correspondent(sX.toHex())) continue
            val z2 = ecdh(s, sX) ?: continue
            val d = derive(z1, z2, e, prober, prover, req)
            // MessageDigest.isEqual does not stop at the first differing byte.
            if (MessageDigest.isEqual(d.check, check)) {
                val dX = try {
                    xOnly(s)
                } catch (ex: Throwable) {
                    null
                } ?: continue
                return Answer(d.answer, dX, sX)
            }
        }
        return null
    }

    // --- routing policy -------------------------------------------------------

    private fun isLowerHex(s: String, n: Int): Boolean =
        s.length == n && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** Accepter checks on a received wrap: returns `ok` or a refusal reason. When
     * [proven] is non-null, the wrap's recipient key must be in it. */
    fun wrapCheck(text: String, nowS: Long, proven: Set<String>?): String {
        // The size is checked before parsing, so oversized text is never parsed.
        if (text.toByteArray(Charsets.UTF_8).size > WRAP_MAX) return "too-big"
        val ev = MeshM4.parseStrict(text) ?: return "json"
        if (ev.kind != KIND_WRAP) return "kind"
        val ps = ev.tags.filter { it.isNotEmpty() && it[0] == "p" }
        if (ps.size != 1 || ps[0].size != 2 || !isLowerHex(ps[0][1], 64)) return "tags"
        if (!isLowerHex(ev.id, 64) || !isLowerHex(ev.pubkey, 64) || !isLowerHex(ev.sig, 128)) return "id"
        // The cheap checks run first. The id hash and the signature check run last because they
        // cost the most.
        if (proven != null && ps[0][1] !in proven) return "unproven"
        if (ev.created_at < nowS - WRAP_PAST_S) return "old"
        if (ev.created_at > nowS + MAX_FUTURE) return "future"
        if (Nostr.eventId(ev.pubkey, ev.created_at, ev.kind, ev.tags, ev.content) != ev.id) return "id"
        if (!Nostr.verify(ev)) return "signature"
        return "ok"
    }

    /** Sender/relay pre-checks: cheap, byte/structure/local-policy only — no id, no
     * verify, no timestamp or proof checks (those are the accepter's). */
    fun wrapEligible(text: String, myKeys: Collection<String>): Boolean {
        if (text.toByteArray(Charsets.UTF_8).size > WRAP_MAX) return false
        val ev = MeshM4.parseStrict(text) ?: return false
        if (ev.kind != KIND_WRAP) return false
        val ps = ev.tags.filter { it.isNotEmpty() && it[0] == "p" }
        // A wrap addressed to one of our own keys is not relayed.
        if (ps.size != 1 || ps[0].size < 2 || !isLowerHex(ps[0][1], 64) || ps[0][1] in myKeys) return false
        // A wrap tagged t=self is never carried.
        if (ev.tags.any { it.size >= 2 && it[0] == "t" && it[1] == "self" }) return false
        return true
    }

    /** The recipient key of the single `p` tag, or null when there isn't exactly one. */
    fun recipientOf(text: String): String? {
        val ev = MeshM4.parseStrict(text) ?: return null
        return ev.tags?.filter { it.isNotEmpty() && it[0] == "p" }?.singleOrNull()?.getOrNull(1)
    }

    data class Peer(
        val id: String,
        val direct: Boolean,
        val dmwrap: Boolean,
        val blocked: Boolean,
        val proven: Map<String, Long> = emptyMap(),
        val neg: Map<String, Long> = emptyMap(),
        val probing: Set<String> = emptySet(),
    )

    data class Candidates(val send: List<String>, val probe: List<String>)

    /** Among direct, DM-capable, unblocked peers: those that proved [key] within
     * [PROVEN_S] to send to, else up to [FANOUT] to probe. */
    fun dmCandidates(peers: List<Peer>, key: String, nowS: Long): Candidates {
        val live = peers.filter { it.direct && it.dmwrap && !it.blocked }
        /**
         * Proofs count only while strictly younger than PROVEN_S. For example, a proof at 1000
         * still counts at now = 2799 but not at 2800. Sorting keeps the order independent of the
         * peer list order.
         */
        val proven = live.filter { p -> p.proven[key]?.let { nowS - it < PROVEN_S } == true }.map { it.id }.sorted()
        /**
         * When any peer has proven the key, nobody is probed.
         */
        if (proven.isNotEmpty()) return Candidates(proven, emptyList())
        val probe = live.filter { p ->
            key !in p.probing && p.neg[key]?.let { nowS - it < NEG_S } != true
        }.map { it.id }.sorted().take(FANOUT)
        return Candidates(emptyList(), probe)
    }

    /** Count timestamps within [span] seconds of now. */
    private fun window(recent: List<Long>, nowS: Long, span: Long): Int = recent.count { nowS - it < span }

    /** True for proof and got frames. */
    fun isAnswer(t: ByteArray): Boolean =
        t.size >= 3 && (t[0].toInt() and 0xff) == TYPE && (t[1].toInt() and 0xff) == VERSION &&
            ((t[2].toInt() and 0xff) == PROOF || (t[2].toInt() and 0xff) == GOT)

    /**
     * Only timestamps strictly within the last 60 s count. With 60 such entries the next frame is
     * refused.
     */
    fun peerAdmit(recent: List<Long>, nowS: Long): Boolean = window(recent, nowS, 60L) < PEER_RATE

    fun probeAllowed(recent: List<Long>, nowS: Long): Boolean = window(recent, nowS, 60L) < PROBES_PER_PEER

    /** Per-peer wrap limit over a 60 s window: fewer than [WRAPS_PER_PEER] wraps and at
     * most [WRAP_BYTES_PER_PEER] bytes including this one. [recent] entries are
     * `(timeS, sizeBytes)`. */
    fun wrapAdmit(recent: List<Pair<Long, Int>>, nowS: Long, size: Int): Boolean {
        val w = recent.filter { nowS - it.first < 60L }
        // The count bound is strict and the byte bound includes this wrap. For example, 29 recent
        // wraps totalling 500,000 bytes still admit a 24,288-byte wrap.
        return w.size < WRAPS_PER_PEER && w.fold(0) { acc, p -> acc + p.second } + size <= WRAP_BYTES_PER_PEER
    }
}
