/*
 * Pure mesh protocol logic that turns bytes and counters into decisions, reasons and values, and
 * does no storage, radio or clock access itself; time always arrives as a nowS or nowMs argument.
 * Signed prekeys bind a rotating X25519 key to a static identity. Mail envelopes are
 * Noise_X-sealed, zero-padded to a fixed bucket size and stamped with proof of work. Couriers
 * exchange them through versioned courier payloads, with admission and serving limits decided
 * here. Peers sync recent packets by sending a Golomb-coded set of their ids and answering with
 * whatever the other side's filter lacks.
 */
package com.dalvitor.pyblock.data.mesh

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import kotlin.math.ceil
import kotlin.math.ln

/**
 * Чистый протокольный слой mesh: prekey, Noise_X-конверты, courier-payload,
 * GCS-sync, RSR-приём. Криптография — только через [MeshCrypto]; БД/радио/часы
 * не трогает — наружу отдаёт решения, причины и значения.
 */
object MeshM2 {

    // ===================================================================
    // § предикаты и константы
    // ===================================================================

    const val COURIER = 0x02L
    const val MAIL = 0x04L

    /**
     * Null capability bits mean the peer advertised nothing, so both predicates return false
     * rather than throwing.
     */
    fun hasCourier(bits: Long?) = bits != null && (bits and COURIER) != 0L
    fun hasMail(bits: Long?) = bits != null && (bits and MAIL) != 0L

    // prekey
    const val PREKEY_LIFE_S = 864000L
    /**
     * Rotation age of 7 days, against a 10-day lifetime, gives a new prekey 3 days of overlap
     * before the old one expires.
     */
    const val PREKEY_EVERY_S = 604800L
    const val PREKEY_KEEP_AFTER_S = 259200L
    /**
     * Version byte, 32-byte prekey, created u32, expires u32 and a 64-byte Ed25519 signature: 105
     * bytes in total.
     */
    const val PREKEY_BODY = 1 + 32 + 4 + 4 + 64
    const val PREKEY_TYPE = 53
    val PREKEY_SIG_CONTEXT = "pyblock-mesh-prekey-v1".toByteArray()

    // env
    const val ENV_TYPE = 64
    /**
     * Type byte, version byte, expiry u32, hint byte and 16-byte ack commitment make 23 bytes; the
     * 8-byte PoW nonce brings the header to 31.
     */
    const val HEADER = 31
    /**
     * Ephemeral public key (32), encrypted static key with its tag (48) and the payload tag (16).
     */
    const val SEALED_OVERHEAD = 32 + 16 + 48
    /**
     * Plaintext version byte, createdMs u64, 16-byte ack secret, id-length byte and 2-byte text
     * length: 28 bytes before the id and text.
     */
    const val PLAIN_FIXED = 1 + 8 + 16 + 1 + 2
    const val ID_MAX = 64
    const val TEXT_MAX = 4000
    /**
     * Every envelope is exactly one of these sizes, so its length reveals only the bucket and not
     * the message length.
     */
    val ENV_BUCKETS = intArrayOf(512, 1024, 2048, 4096)
    const val ENV_LIFE_S = 259200L
    val NOISE_NAME = "Noise_X_25519_ChaChaPoly_SHA256".toByteArray()
    val PROLOGUE_CONTEXT = "pyblock-courier-v1".toByteArray()
    val HINT_CONTEXT = "pyblock-courier-hint-v1".toByteArray()
    val ACK_CONTEXT = "pyblock-courier-ack-v1".toByteArray()

    // courier + sync
    const val CARRY_BYTES = 2 * 1024 * 1024
    const val CARRY_MAX = 200
    const val CARRY_PER_DEPOSITOR = 20
    const val CARRIERS_PER_MESSAGE = 3
    const val SERVE_PER_ASK = 20
    const val REHAND_S = 1800L
    const val ASKS_PER_MINUTE = 2
    const val ASK_MAX_HINTS = 4
    const val ASK_EVERY_S = 300L
    const val COURIER_TYPE = 0x36
    const val K_DEPOSIT = 1
    const val K_TAKEN = 2
    const val K_ASK = 3
    const val K_HANDOVER = 4
    const val K_GOT = 5
    const val TAKEN_ACCEPTED = 0
    const val TAKEN_REFUSED = 1
    const val TAKEN_INVALID = 2

    const val SYNC_TYPE = 0x21
    const val SYNC_ANNOUNCE_WINDOW_S = 60L
    const val SYNC_MESSAGE_WINDOW_S = 900L
    const val SYNC_ANNOUNCE_BIT = 1L
    const val SYNC_MESSAGE_BIT = 2L
    const val SYNC_FPR = 0.01
    const val SYNC_P_MAX = 32
    const val SYNC_FILTER_BYTES = 256
    const val SYNC_ANNOUNCE_CAP = 256
    const val SYNC_MESSAGE_CAP = 300
    const val SYNC_MESSAGE_BYTES = 1048576
    const val SYNC_BATCH_MAX = 100

    // respond / RSR
    const val SKEW_S = 120L
    /**
     * An RSR flag lets a packet with nonzero ttl pass rsrAccept; without it only ttl 0 passes.
     */
    const val FLAG_RSR = 16
    const val SYNC_ACCEPT_PER_REQUEST = 200
    const val SYNC_MAX_ACCEPT = 1024
    const val SYNC_RESPONSE_WINDOW_S = 30L
    const val SYNC_RESPONSES_PER_30S = 8
    const val SYNC_EVERY_S = 30L
    const val SYNC_FIRST_S = 5L
    const val SPACING_MS = 20L

    private val rng = SecureRandom()

    // ===================================================================
    // § примитивы + prekey_*
    // ===================================================================

    data class Prekey(val prekey: ByteArray, val created: Long, val expires: Long)

    /**
     * Writes only the low 32 bits, big-endian, so times in seconds must fit an unsigned 32-bit
     * value.
     */
    private fun u32(v: Long): ByteArray = byteArrayOf(
        (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte(),
    )

    private fun u64(v: Long): ByteArray = ByteArray(8) { i -> (v ushr ((7 - i) * 8)).toByte() }

    /**
     * Reads big-endian and masks each byte, so the result is unsigned, in 0..2^32-1.
     */
    private fun rd32(b: ByteArray, o: Int): Long {
        var r = 0L
        for (i in 0 until 4) r = (r shl 8) or (b[o + i].toLong() and 0xffL)
        return r
    }

    private fun rd64(b: ByteArray, o: Int): Long {
        var r = 0L
        for (i in 0 until 8) r = (r shl 8) or (b[o + i].toLong() and 0xffL)
        return r
    }

    private fun hex(b: ByteArray): String = b.joinToString("") { "".format(it) }

    /**
     * The signature covers the static key as well as the prekey, so a prekey can't be re-signed
     * under another identity's static key.
     */
    fun prekeySignedBytes(staticPub: ByteArray, prekeyPub: ByteArray, created: Long, expires: Long): ByteArray =
        PREKEY_SIG_CONTEXT + staticPub + prekeyPub + u32(created) + u32(expires)

    fun prekeyEncode(signingSeed: ByteArray, staticPub: ByteArray, prekeyPub: ByteArray, created: Long): ByteArray {
        // Expiry is always fixed at created plus PREKEY_LIFE_S; prekeyAccept rejects any body
        // whose two times differ by anything else.
        val expires = created + PREKEY_LIFE_S
        val sig = MeshCrypto.ed25519Sign(signingSeed, prekeySignedBytes(staticPub, prekeyPub, created, expires))
        return byteArrayOf(1) + prekeyPub + u32(created) + u32(expires) + sig
    }

    /**
     * Rejects on wrong size or version, a lifetime other than 10 days, creation more than SKEW_S
     * in the future, expiry at or before now, or a bad signature, returning null in each case.
     */
    fun prekeyAccept(body: ByteArray, staticPub: ByteArray, signingPub: ByteArray, nowS: Long): Prekey? {
        if (body.size != PREKEY_BODY || body[0] != 1.toByte()) return null
        val pre = body.copyOfRange(1, 33)
        val created = rd32(body, 33)
        val expires = rd32(body, 37)
        val sig = body.copyOfRange(41, 105)
        if (expires - created != PREKEY_LIFE_S) return null
        if (created > nowS + SKEW_S) return null
        if (expires <= nowS) return null
        if (!MeshCrypto.ed25519Verify(signingPub, sig, prekeySignedBytes(staticPub, pre, created, expires))) return null
        return Prekey(pre, created, expires)
    }

    /**
     * With no prekey yet, rotation is always due. Example: newest created at 1,000,000 gives
     * rotation from 1,604,800 on.
     */
    fun prekeyRotate(newestCreated: Long?, nowS: Long) =
        newestCreated == null || nowS - newestCreated >= PREKEY_EVERY_S

    fun prekeyUse(expires: Long?, nowS: Long) = expires != null && nowS < expires

    // ===================================================================
    // § Noise_X + env_*
    // ===================================================================

    private class Sym(prologue: ByteArray) {
        /**
         * Noise pads a protocol name of 32 bytes or fewer with zeros to 32; this 31-byte name gets
         * one zero byte and serves directly as the initial hash.
         */
        var h: ByteArray = NOISE_NAME.copyOf(32)
        var ck: ByteArray = h.copyOf()
        var k: ByteArray? = null
        var n = 0L

        init { mixHash(prologue) }

        fun mixHash(d: ByteArray) { h = MeshCrypto.sha256(h, d) }
        /**
         * HKDF with the chaining key as salt: the first output becomes the new chaining key and
         * the second the cipher key. The nonce counter resets because a new key starts its own
         * nonce sequence.
         */
        fun mixKey(ikm: ByteArray) {
            val temp = MeshCrypto.hmacSha256(ck, ikm)
            ck = MeshCrypto.hmacSha256(temp, byteArrayOf(1))
            k = MeshCrypto.hmacSha256(temp, ck + byteArrayOf(2))
            n = 0
        }

        /**
         * Noise ChaChaPoly nonce: 4 zero bytes followed by the 64-bit counter in little-endian
         * order.
         */
        private fun nonce(): ByteArray = ByteArray(12).also { for (i in 0 until 8) it[4 + i] = (n ushr (8 * i)).toByte() }
        fun enc(p: ByteArray): ByteArray {
            // The transcript hash is the associated data, and the ciphertext is then mixed into
            // it, so each later message depends on everything before it.
            val out = MeshCrypto.chachaSeal(k!!, nonce(), p, h); n++; mixHash(out); return out
        }
        fun dec(c: ByteArray): ByteArray {
            val out = MeshCrypto.chachaOpen(k!!, nonce(), c, h); n++; mixHash(c); return out
        }
    }

    /**
     * An all-zero X25519 result means the peer key has low order; throwing here makes seal and
     * open fail instead of keying from a predictable secret.
     */
    private fun dh(priv: ByteArray, pub: ByteArray): ByteArray {
        val out = MeshCrypto.x25519(priv, pub)
        if (out.all { it.toInt() == 0 }) throw IllegalArgumentException("low order")
        return out
    }

    /** Noise_X: статический ключ получателя rs известен заранее. 32 эфем.пуб + 48 enc(s) + |p| + 16 тег. */
    fun noiseXSeal(prologue: ByteArray, sPriv: ByteArray, ePriv: ByteArray, rs: ByteArray, payload: ByteArray): ByteArray {
        // Noise X pattern: the pre-message s is hashed first, then e, es, encrypted s and ss. The
        // payload is sealed under a key that depends on both sender secrets.
        val ss = Sym(prologue)
        ss.mixHash(rs)
        val re = MeshCrypto.x25519Public(ePriv)
        ss.mixHash(re)
        ss.mixKey(dh(ePriv, rs))
        val encS = ss.enc(MeshCrypto.x25519Public(sPriv))
        ss.mixKey(dh(sPriv, rs))
        return re + encS + ss.enc(payload)
    }

    /** (s.публ отправителя, payload) или null, если расшифровка не удалась. */
    fun noiseXOpen(prologue: ByteArray, rPriv: ByteArray, msg: ByteArray): Pair<ByteArray, ByteArray>? {
        // Shorter than ephemeral key, encrypted static key and payload tag means it can't be a
        // valid message; any decryption or DH failure below also becomes null through runCatching.
        if (msg.size < 32 + 48 + 16) return null
        return runCatching {
            val ss = Sym(prologue)
            ss.mixHash(MeshCrypto.x25519Public(rPriv))
            val re = msg.copyOfRange(0, 32); ss.mixHash(re)
            ss.mixKey(dh(rPriv, re))
            val s = ss.dec(msg.copyOfRange(32, 80))
            ss.mixKey(dh(rPriv, s))
            s to ss.dec(msg.copyOfRange(80, msg.size))
        }.getOrNull()
    }

    data class Header(val expiry: Long, val hint: Int, val ack: ByteArray)

    fun hint(staticPub: ByteArray, expiry: Long): Int {
        /**
         * The hint depends only on the expiry's UTC day, so all mail to one key that expires on
         * the same day shares one of 256 hint values.
         */
        val day = expiry / 86400
        val tag = MeshCrypto.hmacSha256(staticPub, HINT_CONTEXT + u32(day))
        return tag[0].toInt() and 0xff
    }

    /**
     * Covers the current day and the next three. Repeated values are dropped, so the list holds
     * one to four hints, within ASK_MAX_HINTS.
     */
    fun myHints(staticPub: ByteArray, nowS: Long): List<Int> {
        val d0 = nowS / 86400
        val out = mutableListOf<Int>()
        for (d in d0 until d0 + 4) {
            val h = hint(staticPub, d * 86400)
            if (h !in out) out.add(h)
        }
        return out
    }

    /**
     * Only the hash is in the header; the recipient later reveals the secret, and anyone holding
     * the header can check it against this commitment.
     */
    fun ackCommit(secret: ByteArray): ByteArray = MeshCrypto.sha256(ACK_CONTEXT, secret).copyOf(16)

    /** PoW: первые 12 бит SHA-256 конверта — нули. */
    fun powOk(env: ByteArray): Boolean {
        val h = MeshCrypto.sha256(env)
        // The first byte is zero and the top nibble of the second is zero, so a random hash passes
        // with odds of 1 in 4096.
        return h[0] == 0.toByte() && (h[1].toInt() and 0xF0) == 0
    }

    /**
     * Hashes the whole envelope, PoW nonce included, so the same sealed content with a different
     * nonce gets a different id.
     */
    fun envId(env: ByteArray): String = hex(MeshCrypto.sha256(env).copyOf(16))

    /**
     * Example: id 16 bytes and text 100 bytes give 31+96+28+16+100 = 271, which fits under 4096.
     */
    fun fits(idLen: Int, textLen: Int) = HEADER + SEALED_OVERHEAD + PLAIN_FIXED + idLen + textLen <= ENV_BUCKETS.last()

    /**
     * Picks the smallest bucket that holds the content. With the 271-byte example above, the
     * result is 512; anything over 4096 gives null.
     */
    fun bucketFor(idLen: Int, textLen: Int): Int? {
        val inner = HEADER + SEALED_OVERHEAD + PLAIN_FIXED + idLen + textLen
        return ENV_BUCKETS.firstOrNull { it >= inner }
    }

    data class Sealed(val envelope: ByteArray, val nonce: Long)

    fun envelopeSeal(
        sPriv: ByteArray, recipientStatic: ByteArray, rs: ByteArray,
        msgId: String, text: String, createdMs: Long, expiry: Long,
        ePriv: ByteArray = MeshCrypto.x25519NewPrivate(),
        ackSecret: ByteArray = ByteArray(16).also { rng.nextBytes(it) },
        nonceStart: Long = rng.nextLong() and 0x7fff_ffff_ffff_ffffL,
    ): Sealed? {
        val idb = msgId.toByteArray(); val txt = text.toByteArray()
        // Lengths are checked in UTF-8 bytes, not characters; an empty id or text is refused.
        if (idb.size !in 1..ID_MAX || txt.size !in 1..TEXT_MAX) return null
        val bucket = bucketFor(idb.size, txt.size) ?: return null
        // copyOf pads with zeros to bucket minus header and overhead, so header, overhead and
        // padded plaintext add up to exactly the bucket. In the 271-byte example the plaintext
        // becomes 385 bytes.
        val plain = (
            byteArrayOf(0x01) + u64(createdMs) + ackSecret +
                byteArrayOf(idb.size.toByte()) + idb +
                byteArrayOf(((txt.size ushr 8) and 0xff).toByte(), (txt.size and 0xff).toByte()) + txt
            ).copyOf(bucket - HEADER - SEALED_OVERHEAD)
        val header = byteArrayOf(ENV_TYPE.toByte(), 1) + u32(expiry) +
            byteArrayOf(hint(recipientStatic, expiry).toByte()) + ackCommit(ackSecret)
        // The prologue covers the header without the nonce, so the PoW loop below can vary the
        // nonce without resealing.
        val sealed = runCatching { noiseXSeal(PROLOGUE_CONTEXT + header, sPriv, ePriv, rs, plain) }
            .getOrNull() ?: return null
        // The nonce starts at a random non-negative value and is incremented until the hash
        // passes; on average this takes about 4096 hashes.
        var nonce = nonceStart
        while (true) {
            val env = header + u64(nonce) + sealed
            if (powOk(env)) return Sealed(env, nonce)
            nonce++
        }
    }

    fun envelopeHeader(env: ByteArray): Header? {
        // Checks only size, type and version, not PoW or expiry; envelopeOpen and carrierAdmit do
        // those checks.
        if (env.size !in ENV_BUCKETS || (env[0].toInt() and 0xff) != ENV_TYPE || env[1] != 1.toByte()) return null
        return Header(rd32(env, 2), env[6].toInt() and 0xff, env.copyOfRange(7, 23))
    }

    sealed class Opened {
        /** Письмо моё: отправитель, id, текст, ack_secret, время создания. */
        data class Ok(val sender: ByteArray, val id: String, val text: String, val ackSecret: ByteArray, val createdMs: Long) : Opened()
        data class Refused(val reason: String) : Opened()
    }

    fun envelopeOpen(env: ByteArray, keys: List<ByteArray>, nowS: Long): Opened {
        val h = envelopeHeader(env) ?: return Opened.Refused("malformed")
        if (!powOk(env)) return Opened.Refused("pow")
        if (h.expiry <= nowS) return Opened.Refused("expired")
        // The same 23 header bytes that seal put in the prologue, so any change to expiry, hint or
        // ack commitment breaks decryption.
        val prologue = PROLOGUE_CONTEXT + env.copyOfRange(0, HEADER - 8)
        val msg = env.copyOfRange(HEADER, env.size)
        var opened: Pair<ByteArray, ByteArray>? = null
        // Tries each local private key in turn and stops at the first that decrypts, for example
        // the static key and then current prekeys.
        for (k in keys) { opened = noiseXOpen(prologue, k, msg) ?: continue; break }
        if (opened == null) return Opened.Refused("not_mine")
        val (sender, p) = opened
        // Parses the 28-byte fixed layout with a bounds check at each variable length. Any nonzero
        // byte after the text means the padding was not produced by envelopeSeal.
        if (p.size < PLAIN_FIXED + 2 || p[0] != 1.toByte()) return Opened.Refused("malformed")
        val createdMs = rd64(p, 1)
        val ackSecret = p.copyOfRange(9, 25)
        val idLen = p[25].toInt() and 0xff
        if (idLen !in 1..ID_MAX || 26 + idLen + 2 > p.size) return Opened.Refused("malformed")
        val tl = ((p[26 + idLen].toInt() and 0xff) shl 8) or (p[27 + idLen].toInt() and 0xff)
        if (tl !in 1..TEXT_MAX || 28 + idLen + tl > p.size) return Opened.Refused("malformed")
        for (i in 28 + idLen + tl until p.size) if (p[i] != 0.toByte()) return Opened.Refused("malformed")
        val msgId = utf8OrNull(p.copyOfRange(26, 26 + idLen))
            ?: return Opened.Refused("malformed")
        val text = utf8OrNull(p.copyOfRange(28 + idLen, 28 + idLen + tl))
            ?: return Opened.Refused("malformed")
        // A valid decryption whose ack secret does not match the header commitment is refused, so
        // a carrier's copy of the header can always verify a later acknowledgement.
        if (!ackCommit(ackSecret).contentEquals(h.ack)) return Opened.Refused("")
        // floorDiv keeps negative millisecond times rounding down rather than toward zero.
        val createdS = Math.floorDiv(createdMs, 1000)
        // Creation may be at most SKEW_S ahead of now, and the envelope may not claim a lifetime
        // longer than ENV_LIFE_S plus skew.
        if (createdS > nowS + SKEW_S || h.expiry - createdS > ENV_LIFE_S + SKEW_S)
            return Opened.Refused("time")
        return Opened.Ok(sender, msgId, text, ackSecret, createdMs)
    }

    // ===================================================================
    // § courier-payload
    // ===================================================================

    sealed class Courier {
        data class Deposit(val envelope: ByteArray) : Courier()
        data class Taken(val envId: String, val status: Int) : Courier()
        data class Ask(val hints: List<Int>) : Courier()
        data class Handover(val envelope: ByteArray) : Courier()
        data class Got(val ackSecret: ByteArray) : Courier()
    }

    fun courierEncode(kind: Int, body: ByteArray): ByteArray = byteArrayOf(COURIER_TYPE.toByte(), 1, kind.toByte()) + body

    fun courierDecode(plain: ByteArray): Courier? {
        // Payload starts with the courier type byte, version 1 and the kind byte; anything shorter
        // than these three bytes is null.
        if (plain.size < 3 || (plain[0].toInt() and 0xff) != COURIER_TYPE || plain[1] != 1.toByte()) return null
        val kind = plain[2].toInt() and 0xff
        val body = plain.copyOfRange(3, plain.size)
        return when (kind) {
            K_DEPOSIT, K_HANDOVER -> {
                // Deposit and handover bodies must be a whole envelope of a bucket size; contents
                // are not checked here.
                if (body.size !in ENV_BUCKETS) return null
                if (kind == K_DEPOSIT) Courier.Deposit(body) else Courier.Handover(body)
            }
            K_TAKEN -> {
                // Sixteen id bytes plus a status that must be TAKEN_ACCEPTED, TAKEN_REFUSED or
                // TAKEN_INVALID.
                if (body.size != 16 + 1 || (body[16].toInt() and 0xff) > 2) return null
                Courier.Taken(hex(body.copyOf(16)), body[16].toInt() and 0xff)
            }
            K_ASK -> {
                val n = if (body.isNotEmpty()) body[0].toInt() and 0xff else 0
                // The count byte must be 1..ASK_MAX_HINTS and match the remaining length exactly.
                // For example, 02 0A 0B gives hints 10 and 11.
                if (body.size < 2 || n !in 1..ASK_MAX_HINTS || body.size != 1 + n) return null
                Courier.Ask((1..n).map { body[it].toInt() and 0xff })
            }
            K_GOT -> if (body.size == 16) Courier.Got(body) else null
            else -> null
        }
    }

    // carrier
    enum class Admit { ACCEPTED, REFUSED, INVALID }

    fun carrierAdmit(
        carryOn: Boolean, size: Int, structureOk: Boolean, powOk: Boolean,
        expiry: Long, nowS: Long, heldAlready: Boolean,
        held: Int, heldBytes: Long, fromDepositor: Int,
    ): Admit {
        // Order matters: carrying switched off refuses before any validation, and an already-held
        // envelope is accepted before capacity limits so a repeat deposit is never refused when
        // full.
        if (!carryOn) return Admit.REFUSED
        if (size !in ENV_BUCKETS || !structureOk || !powOk) return Admit.INVALID
        // Expiry must be in the future and no further ahead than an envelope's maximum life plus
        // skew.
        if (expiry <= nowS || expiry - nowS > ENV_LIFE_S + SKEW_S) return Admit.INVALID
        if (heldAlready) return Admit.ACCEPTED
        // Capacity check counts the incoming size. For example, 2,096,000 held bytes plus a 4096
        // envelope is 2,100,096, over the 2,097,152 limit.
        if (held >= CARRY_MAX || heldBytes + size > CARRY_BYTES || fromDepositor >= CARRY_PER_DEPOSITOR)
            return Admit.REFUSED
        return Admit.ACCEPTED
    }

    /**
     * Maps each asker to the time, in seconds, of its last handover of this envelope.
     */
    data class Held(val id: String, val expiry: Long, val hint: Int, val handed: Map<String, Long>)

    /** До SERVE_PER_ASK id: не истёкшие, с хинтом из запроса, тому же asker не чаще раза в REHAND_S. */
    fun carrierServe(held: List<Held>, hints: Collection<Int>, asker: String, nowS: Long): List<String> {
        val out = mutableListOf<String>()
        /**
         * The soonest-expiring envelopes go first, with the id as tie-break, so the cap of
         * SERVE_PER_ASK keeps the most urgent mail.
         */
        for (m in held.sortedWith(compareBy({ it.expiry }, { it.id }))) {
            if (m.expiry <= nowS || m.hint !in hints) continue
            val last = m.handed[asker]
            if (last != null && nowS - last < REHAND_S) continue
            out.add(m.id)
            if (out.size == SERVE_PER_ASK) break
        }
        return out
    }

    /**
     * Counts asks in the last 60 s; at most one more is allowed while fewer than 2 are recent.
     */
    fun askAllowed(recent: List<Long>, nowS: Long) = recent.count { nowS - it < 60 } < ASKS_PER_MINUTE

    // ===================================================================
    // § sync
    // ===================================================================

    fun packetId(type: Int, sender: ByteArray, tsMs: Long, payload: ByteArray): ByteArray =
        MeshCrypto.sha256(byteArrayOf(type.toByte()), sender, u64(tsMs), payload).copyOf(16)

    fun packetId(p: MeshPacket): ByteArray = packetId(p.type, p.senderID, p.timestamp, p.payload)

    /**
     * The top 8 bytes of the hash, big-endian, with the sign bit cleared so the modulo in bucket
     * is never negative.
     */
    fun h64(id16: ByteArray) = rd64(MeshCrypto.sha256(id16), 0) and 0x7fff_ffff_ffff_ffffL

    /**
     * Buckets fall in 1..m-1. Zero is moved to 1 because the GCS coding only carries values
     * greater than the previous one, starting from 0.
     */
    fun bucket(id16: ByteArray, m: Long): Long {
        if (m <= 1) return 0
        val r = h64(id16) % m
        return if (r == 0L) 1 else r
    }

    /**
     * Golomb parameter is ceil(log2(1/fpr)); 0.01 gives ceil(6.64) = 7. The epsilon keeps exact
     * powers such as 0.25 at 2, and the clamp limits p to 2..20.
     */
    fun deriveP(fpr: Double): Int {
        val f = fpr.coerceIn(1e-6, 0.25)
        return maxOf(1, ceil(ln(1.0 / f) / ln(2.0) - 1e-12).toInt())
    }

    /**
     * Estimates how many entries fit, at about p+2 bits each. With 256 bytes and p=7: 2048/9 =
     * 227.
     */
    fun estMax(bytes: Int, p: Int) = maxOf(1, (maxOf(8, bytes * 8)) / maxOf(3, p + 2))

    private class BitW {
        val out = ByteArrayOutputStream()
        var cur = 0
        var n = 0
        fun bit(b: Int) {
            cur = (cur shl 1) or (b and 1); n++
            if (n == 8) { out.write(cur); cur = 0; n = 0 }
        }
        fun bits(v: Long, c: Int) { for (i in c - 1 downTo 0) bit(((v ushr i) and 1).toInt()) }
        // The last partial byte is padded with zero bits at the low end.
        fun done(): ByteArray { if (n > 0) { out.write((cur shl (8 - n)) and 0xff); cur = 0; n = 0 }; return out.toByteArray() }
    }

    private fun gcsEncode(values: List<Long>, p: Int): ByteArray {
        val w = BitW(); var prev = 0L
        for (nv in values) {
            // Rice coding of the gap minus one: the quotient is written in unary as ones ending in
            // a zero, then p remainder bits, most significant first. With p=7, going from 5 to 300
            // gives d=294, q=2, r=38.
            val d = nv - prev - 1L; val q = d ushr p; val r = d and ((1L shl p) - 1)
            for (j in 0L until q) w.bit(1); w.bit(0); w.bits(r, p); prev = nv
        }
        return w.done()
    }

    data class Gcs(val p: Int, val m: Long, val data: ByteArray, val included: Int)

    fun gcsBuild(ids: List<ByteArray>, maxBytes: Int, fpr: Double): Gcs {
        val p = deriveP(fpr)
        if (ids.isEmpty()) return Gcs(p, 1, byteArrayOf(), 0)
        val em = estMax(maxBytes, p)
        /**
         * The range is the entry count shifted by p, and it is capped to fit the u32 m field. For
         * example, 50 ids with p=7 give m = 6400. m stays fixed when n shrinks below.
         */
        val m = minOf(minOf(ids.size, em).toLong() shl p, 4294967295L)
        fun enc(n: Int): ByteArray {
            // Encodes the first n ids in their given order, so callers order ids by priority.
            // Sorted buckets are deduplicated, and value 0 is dropped by the strictly-greater
            // test.
            val b = ids.take(n).map { bucket(it, m) }.sorted()
            val uniq = ArrayList<Long>(); var prev = 0L
            for (x in b) { val vv = minOf(x, m - 1); if (vv > prev) { uniq.add(vv); prev = vv } }
            return if (uniq.isEmpty()) byteArrayOf() else gcsEncode(uniq, p)
        }
        var n = minOf(ids.size, em); var raw = enc(n)
        /**
         * Shrinks n by 10% per round, as in 227 → 204 → 183, until the encoding fits or only one
         * id remains.
         */
        while (raw.size > maxBytes && n > 1) { n = maxOf(1, n * 9 / 10); raw = enc(n) }
        /**
         * If even one id does not fit, an empty filter is returned with included 0.
         */
        if (raw.size > maxBytes) return Gcs(p, m, byteArrayOf(), 0)
        return Gcs(p, m, raw, if (raw.isEmpty()) 0 else n)
    }

    private fun gcsDecodeBit(bs: ByteArray, i: Int) = (bs[i ushr 3].toInt() ushr (7 - (i and 7))) and 1

    fun gcsDecode(p: Int, m: Long, data: ByteArray): LongArray {
        // Zero bits after the last remainder, or a value at or beyond m, end decoding; m of 1 or
        // below, or p outside 1..32, yields nothing.
        if (p !in 1..32 || m <= 1) return longArrayOf()
        val total = 8 * data.size; var i = 0; var value = 0L; val out = mutableListOf<Long>()
        while (true) {
            var q = 0L
            while (i < total && gcsDecodeBit(data, i) == 1) { q++; i++ }
            if (i >= total) break; i++
            if (i + p > total) break
            var r = 0L
            for (j in 0 until p) { r = (r shl 1) or gcsDecodeBit(data, i).toLong(); i++ }
            value += (q shl p) + r + 1
            if (value >= m) break
            out.add(value)
        }
        return out.toLongArray()
    }

    data class SyncRequest(val p: Int, val m: Long, val data: ByteArray, val types: Long?, val since: Long?)

    private fun tlv(t: Int, v: ByteArray) = byteArrayOf(t.toByte(), ((v.size ushr 8) and 0xff).toByte(), (v.size and 0xff).toByte()) + v

    fun requestEncode(r: SyncRequest): ByteArray {
        // TLV layout: a 1-byte tag, a 2-byte big-endian length and the value. Tags are 1 for p, 2
        // for m as u32, 3 for filter data, 4 for types and 5 for since.
        var out = tlv(1, byteArrayOf(r.p.toByte())) + tlv(2, u32(r.m)) + tlv(3, r.data)
        r.types?.let { t ->
            if (t != 0L) { var x = t; val parts = ByteArrayOutputStream(); while (x != 0L) { parts.write((x and 0xff).toInt()); x = x ushr 8 }; out += tlv(4, parts.toByteArray()) }
        }
        r.since?.let { out += tlv(5, u64(it)) }
        return out
    }

    fun requestDecode(d: ByteArray): SyncRequest? {
        var i = 0; var p: Int? = null; var m: Long? = null; var data: ByteArray? = null
        var types: Long? = null; var since: Long? = null
        while (i + 3 <= d.size) {
            val t = d[i].toInt() and 0xff
            val n = ((d[i + 1].toInt() and 0xff) shl 8) or (d[i + 2].toInt() and 0xff)
            // A length running past the end makes the whole request null. Unknown tags or known
            // tags with an unexpected length are skipped, and a repeated tag keeps its last value.
            if (i + 3 + n > d.size) return null
            val v = d.copyOfRange(i + 3, i + 3 + n); i += 3 + n
            when {
                t == 1 && n == 1 -> p = v[0].toInt() and 0xff
                t == 2 && n == 4 -> m = rd32(v, 0)
                // Filter data over 1024 bytes rejects the request outright.
                t == 3 -> { if (n > 1024) return null; data = v }
                t == 4 && n in 1..8 -> types = v.foldIndexed(0L) { idx, acc, b -> acc or ((b.toLong() and 0xff) shl (8 * idx)) }
                t == 5 && n == 8 -> since = rd64(v, 0)
            }
        }
        val pp = p ?: return null; val mm = m ?: return null; val dd = data ?: return null
        // p, m and data are required; p must be 1..32 and m nonzero.
        if (pp !in 1..32 || mm == 0L) return null
        return SyncRequest(pp, mm, dd, types, since)
    }

    enum class Kind { ANNOUNCE, MESSAGE }
    data class Stored(val id: ByteArray, val kind: Kind, val ts: Long) { val idHex: String get() = hex(id) }

    fun syncAnswer(store: List<Stored>, req: SyncRequest, nowMs: Long): List<Stored> {
        // Without a types field, both announcements and messages are considered.
        val types = req.types ?: SYNC_ANNOUNCE_BIT or SYNC_MESSAGE_BIT
        val (since, m) = Pair(req.since, req.m)
        val peer = gcsDecode(req.p, req.m, req.data).toHashSet()
        // A stored item is sent when its bucket is absent from the peer's set. A false-positive
        // match, about SYNC_FPR of them, means that item is withheld this round; an empty peer
        // filter makes every item missing.
        fun missing(s: Stored) = bucket(s.id, m) !in peer
        // Announcements older than 60 s and messages older than 900 s are never offered; messages
        // also need ts at or after the peer's since.
        val ann = store.filter { it.kind == Kind.ANNOUNCE && types and SYNC_ANNOUNCE_BIT != 0L && nowMs - it.ts <= SYNC_ANNOUNCE_WINDOW_S * 1000 && missing(it) }
            .sortedWith(compareBy({ it.ts }, { it.idHex }))
        val msg = store.filter { it.kind == Kind.MESSAGE && types and SYNC_MESSAGE_BIT != 0L && nowMs - it.ts <= SYNC_MESSAGE_WINDOW_S * 1000 && (since == null || it.ts >= since) && missing(it) }
            .sortedWith(compareBy({ it.ts }, { it.idHex }))
        // Announcements go first, then messages, oldest first within each, and the total is capped
        // at SYNC_BATCH_MAX.
        return (ann + msg).take(SYNC_BATCH_MAX)
    }

    fun syncRequestFor(store: List<Stored>, nowMs: Long): Pair<SyncRequest, Int> {
        // Items are sorted newest first, so when the filter cannot hold them all it covers the
        // most recent ones.
        val eligible = store.filter { (it.kind == Kind.ANNOUNCE && nowMs - it.ts <= SYNC_ANNOUNCE_WINDOW_S * 1000) || (it.kind == Kind.MESSAGE && nowMs - it.ts <= SYNC_MESSAGE_WINDOW_S * 1000) }
            .sortedWith(compareBy({ -it.ts }, { it.idHex }))
        val g = gcsBuild(eligible.map { it.id }, SYNC_FILTER_BYTES, SYNC_FPR)
        // When only part fits, since is the ts of the oldest covered item, so the peer offers
        // nothing older that the filter leaves out. Example: 300 eligible and 183 included give
        // since = eligible[182].ts; if all are included, since is null.
        val since = if (g.included in 1 until eligible.size) eligible[g.included - 1].ts else null
        return SyncRequest(g.p, g.m, g.data, SYNC_ANNOUNCE_BIT or SYNC_MESSAGE_BIT, since) to g.included
    }

    // ===================================================================
    // § RSR-приём, ответы, eligibility, сроки хранения
    // ===================================================================

    fun rsrAccept(rsr: Boolean, ttl: Int, askedSAgo: Long?, takenThisRequest: Int, ageS: Long): Boolean {
        // Accepts only packets marked RSR or with ttl 0, arriving within 30 s of our request and
        // under the per-request cap of 200.
        if (!rsr && ttl != 0) return false
        if (askedSAgo == null || askedSAgo > SYNC_RESPONSE_WINDOW_S) return false
        if (takenThisRequest >= SYNC_ACCEPT_PER_REQUEST) return false
        // Age may be up to SKEW_S negative, for clock skew, and at most the message window plus
        // skew, 1020 s.
        return -SKEW_S <= ageS && ageS <= SYNC_MESSAGE_WINDOW_S + SKEW_S
    }

    /**
     * Entries are read as seconds elapsed since each response; fewer than 8 within the last 30 s
     * allows one more.
     */
    fun respondAllowed(recentS: List<Long>, busy: Boolean): Boolean {
        if (busy) return false
        return recentS.count { it < SYNC_RESPONSE_WINDOW_S } < SYNC_RESPONSES_PER_30S
    }

    /**
     * Courier use is only for an absent recipient who advertises mail and whose static key is
     * known, when the message fits. The carrier must also have accepted fewer than 3 so far, not
     * have been tried already, advertise courier, be directly connected and not be the recipient.
     */
    fun courierEligible(peerPresent: Boolean, mailBit: Boolean, staticKnown: Boolean, fits: Boolean, acceptedBy: Int,
        triedThisCarrier: Boolean, carrierCourierBit: Boolean, carrierDirect: Boolean, carrierIsRecipient: Boolean): Boolean =
        !peerPresent && mailBit && staticKnown && fits && acceptedBy < CARRIERS_PER_MESSAGE &&
            !triedThisCarrier && carrierCourierBit && carrierDirect && !carrierIsRecipient

    /**
     * 5 sets the MAIL bit 0x04 and bit 0x01 always; COURIER is added only when carrying is on.
     */
    fun ourCaps(carryOn: Boolean) = (if (carryOn) COURIER else 0L) or 5L

    /**
     * Carried messages stay in the outbox for 3 days, matching ENV_LIFE_S; others stay for 1 day.
     */
    fun outboxKeepMs(carried: Boolean) = if (carried) 259_200_000L else 86_400_000L

    /**
     * An expired prekey is kept 3 more days so envelopes sealed to it shortly before expiry can
     * still be opened.
     */
    fun prekeyKeep(expires: Long, nowS: Long) = nowS < expires + PREKEY_KEEP_AFTER_S
}
