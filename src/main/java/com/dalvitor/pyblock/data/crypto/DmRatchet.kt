package com.dalvitor.pyblock.data.crypto

import fr.acinq.secp256k1.Secp256k1
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Double Ratchet with X3DH key agreement for direct messages.
 *
 * [Header] travels in cleartext and is bound into each message key. Sent message keys are zeroed
 * after use; skipped keys are kept in a bounded store and removed once used.
 */
object DmRatchet {
    const val MAX_SKIP = 1000 // max skipped keys per chain
    const val MAX_STORED = 2000 // total skipped-key store cap

    // raw secp256k1 point/scalar ops
    private val secp: Secp256k1 by lazy { Secp256k1.get() }
    private val rng = SecureRandom()
    private val F = ByteArray(32) { 0xFF.toByte() } // X3DH domain-separation prefix

    /** Long-term (SPK) or ratchet DH keypair: Nostr x-only public key (64 lc hex), raw scalar sk. */
    class KeyPair(val sk: ByteArray, val pk: String)

    fun keyPair(sk: ByteArray): KeyPair {
        require(sk.size == 32 && secp.secKeyVerify(sk)) { "invalid secret" }
        val pub = secp.pubKeyCompress(secp.pubkeyCreate(sk))
        /**
         * Drops the prefix byte of the 33-byte compressed key, leaving the 32-byte x coordinate as
         * 64 hex chars.
         */
        return KeyPair(sk.copyOf(), hex(pub.copyOfRange(1, 33)))
    }

    fun newKeyPair(): KeyPair {
        while (true) {
            val sk = ByteArray(32)
            rng.nextBytes(sk)
            // Retries until the random bytes form a valid secp256k1 scalar.
            if (secp.secKeyVerify(sk)) return keyPair(sk)
        }
    }

    fun randomNonce(): ByteArray = ByteArray(32).also { rng.nextBytes(it) }

    /** Shared secret of [sk] and [pk] via [Nip44.deriveConversationKey]. */
    fun dh(sk: ByteArray, pk: String): ByteArray =
        Nip44.deriveConversationKey(sk, pk) ?: throw IllegalArgumentException("bad public key")

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        for (p in parts) mac.update(p)
        return mac.doFinal()
    }

    /** HKDF-SHA256 (zero-length salt → 32 zero bytes). */
    fun hkdf(salt: ByteArray, ikm: ByteArray, info: String, len: Int): ByteArray {
        val sk = if (salt.isEmpty()) ByteArray(32) else salt
        val prk = hmac(sk, ikm)
        val out = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        // Each block is 32 bytes, so len=64 takes two rounds (i=1,2). The counter is a single
        // byte.
        while (out.size() < len) {
            t = hmac(prk, t, info.toByteArray(Charsets.UTF_8), byteArrayOf(i.toByte()))
            out.write(t); i++
        }
        // Trims the last block to exactly len bytes.
        return out.toByteArray().copyOf(len)
    }

    // --- X3DH ---

    fun x3dhInitiator(ika: KeyPair, eka: KeyPair, ikb: String, spkb: String): ByteArray {
        // Each dh matches its counterpart in x3dhResponder in the same order, so both sides derive
        // the same secret.
        val ikm = F + dh(ika.sk, spkb) + dh(eka.sk, ikb) + dh(eka.sk, spkb)
        return hkdf(ByteArray(32), ikm, "pyblock-x3dh-v1", 32)
    }

    fun x3dhResponder(ikb: KeyPair, spkb: KeyPair, ika: String, eka: String): ByteArray {
        val ikm = F + dh(spkb.sk, ika) + dh(ikb.sk, eka) + dh(spkb.sk, eka)
        return hkdf(ByteArray(32), ikm, "pyblock-x3dh-v1", 32)
    }

    /** AD = both long-term pubkeys (lowercase hex, concatenated); bound into every message key. */
    fun ad(ika: String, ikb: String): ByteArray =
        (ika.lowercase() + ikb.lowercase()).toByteArray(Charsets.UTF_8)

    // --- ratchet ---

    private fun kdfRk(rk: ByteArray, dhOut: ByteArray): Pair<ByteArray, ByteArray> {
        val out = hkdf(rk, dhOut, "pyblock-dr-rk-v1", 64)
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    /**
     * The different one-byte inputs keep the next chain key and the message key distinct.
     */
    private fun kdfCk(ck: ByteArray): Pair<ByteArray, ByteArray> =
        hmac(ck, byteArrayOf(2)) to hmac(ck, byteArrayOf(1)) // (CK', MK')

    /** Mutable ratchet state; [skipped] kept in insertion order so the oldest entries are evicted first. */
    class State(
        var rk: ByteArray,
        var dhs: KeyPair,
        var dhr: String?,
        var cks: ByteArray?,
        var ckr: ByteArray?,
        var ns: Int,
        var nr: Int,
        var pn: Int,
        val skipped: LinkedHashMap<String, ByteArray>,
        val ad: ByteArray,
    ) {
        fun copy() = State(
            rk.copyOf(), dhs, dhr, cks?.copyOf(), ckr?.copyOf(), ns, nr, pn,
            LinkedHashMap<String, ByteArray>(skipped.size).also {
                for ((k, v) in skipped) it[k] = v.copyOf()
            }, ad.copyOf(),
        )

        // Takes work's arrays by reference. ad is not reassigned because it never changes.
        internal fun assign(o: State) {
            rk = o.rk; dhs = o.dhs; dhr = o.dhr; cks = o.cks; ckr = o.ckr
            ns = o.ns; nr = o.nr; pn = o.pn
            skipped.clear(); skipped.putAll(o.skipped)
        }
    }

    /** Initiator (Alice): starts with a sending chain; the receiving chain arrives via the DH-ratchet on the first reply. */
    fun initAlice(sk: ByteArray, bobSpk: String, ad: ByteArray, dhs: KeyPair = newKeyPair()): State {
        val (rk, cks) = kdfRk(sk, dh(dhs.sk, bobSpk))
        return State(rk, dhs, bobSpk, cks, null, 0, 0, 0, LinkedHashMap(), ad)
    }

    /** Responder (Bob): [bobSpk] is his signed prekey reused as his initial ratchet key; cks/ckr arrive
     *  via the DH-ratchet on the first received header. */
    fun initBob(sk: ByteArray, bobSpk: KeyPair, ad: ByteArray) =
        State(sk.copyOf(), bobSpk, null, null, null, 0, 0, 0, LinkedHashMap(), ad)

    private fun messageKey(mk: ByteArray, ad: ByteArray, h: Header): ByteArray =
        hmac(mk, "pyblock-dr-msg-v1".toByteArray(Charsets.UTF_8), ad, h.bytes())

    /** Encrypt one message; returns (header, payload). */
    fun encrypt(st: State, plaintext: String, nonce: ByteArray = randomNonce()): Pair<Header, String> {
        // Bob has no sending chain until his first received header triggers a DH-ratchet step.
        checkNotNull(st.cks) { "no sending chain yet" }
        val (ck, mk) = kdfCk(st.cks!!)
        val h = Header(st.dhs.pk, st.pn, st.ns)
        val payload = Nip44.encrypt(plaintext, messageKey(mk, st.ad, h), nonce)
            ?: throw IllegalArgumentException("plaintext size")
        st.cks = ck
        st.ns++
        mk.fill(0)
        return h to payload
    }

    /**
     * Decrypt; returns null on failure (state NOT mutated). Only a successfully authenticated message
     * advances the ratchet: nr/ckr advance only after decryption succeeds. [nextDhs] supplies a fresh
     * keypair for the DH-ratchet.
     */
    fun decrypt(st: State, h: Header, payload: String, nextDhs: () -> KeyPair = ::newKeyPair): String? {
        // A stored skipped key is tried first. It is removed before use so each key decrypts at
        // most once, and it is put back only if decryption fails. Put back, it moves to the newest
        // end of the eviction order.
        st.skipped.remove(skipId(h.dh, h.n))?.let {
            val pt = Nip44.decrypt(payload, messageKey(it, st.ad, h))
            if (pt == null) st.skipped[skipId(h.dh, h.n)] = it // restore for retry
            return pt
        }
        // All ratchet steps run on a deep copy, so any early return or caught exception leaves st
        // unchanged. State is committed only at st.assign.
        val work = st.copy()
        return try {
            if (h.dh != work.dhr) { // new remote ratchet key -> DH-ratchet step
                // Stores the keys still owed on the old receiving chain, up to the sender's
                // previous chain length, while dhr still names the old remote key.
                skip(work, h.pn)
                work.pn = work.ns; work.ns = 0; work.nr = 0
                work.dhr = h.dh
                val (rk1, ckr) = kdfRk(work.rk, dh(work.dhs.sk, h.dh))
                work.rk = rk1; work.ckr = ckr
                // Two root steps are taken. The first uses the old dhs to derive the new receiving
                // chain. A fresh dhs then derives the new sending chain from the same remote key.
                work.dhs = nextDhs()
                val (rk2, cks) = kdfRk(work.rk, dh(work.dhs.sk, h.dh))
                work.rk = rk2; work.cks = cks
            }
            skip(work, h.n)
            // With no receiving chain yet, the message cannot be decrypted. This happens when a
            // header repeats the initial dhr before any ratchet step.
            val (ckr2, mk) = kdfCk(work.ckr ?: return null)
            val pt = Nip44.decrypt(payload, messageKey(mk, work.ad, h)) ?: return null
            // The chain key and counter advance only after authentication succeeds.
            work.ckr = ckr2
            work.nr++
            st.assign(work)
            pt
        } catch (e: IllegalArgumentException) {
            null // bad public key or malformed input
        } catch (e: IllegalStateException) {
            null // too many skipped keys
        }
    }

    private fun skipId(dh: String, n: Int) = "$dh:$n"

    /** Store MKs for skipped message numbers (replayed by [decrypt]); cap per-gap and total store. */
    private fun skip(st: State, until: Int) {
        // Before the first DH-ratchet step there is no receiving chain, so there is nothing to
        // skip.
        if (st.ckr == null) return
        // Checked before deriving anything, so an oversized gap stores no keys. For example, nr=5
        // and until=1006 gives 1001, which is over MAX_SKIP, and decrypt turns this into null.
        check(until - st.nr <= MAX_SKIP) { "too many skipped" }
        var ck = st.ckr!!
        while (st.nr < until) {
            val (ck2, mk) = kdfCk(ck); ck = ck2
            st.skipped[skipId(st.dhr!!, st.nr)] = mk
            st.nr++
        }
        st.ckr = ck
        // Insertion order makes the first key the oldest, so the oldest skipped keys are dropped
        // once the total exceeds MAX_STORED.
        while (st.skipped.size > MAX_STORED) st.skipped.remove(st.skipped.keys.first())
    }

    // --- persistence ---

    /** Serialize [State] to a JSON object (byte fields as hex; includes secret keys). */
    fun toJson(st: State): JsonObject = buildJsonObject {
        put("v", 1)
        put("rk", hex(st.rk))
        put("dhs", hex(st.dhs.sk))
        st.dhr?.let { put("dhr", it) }
        st.cks?.let { put("cks", hex(it)) }
        st.ckr?.let { put("ckr", hex(it)) }
        put("ns", st.ns); put("nr", st.nr); put("pn", st.pn)
        put("ad", hex(st.ad))
        putJsonObject("skipped") { for ((k, v) in st.skipped) put(k, hex(v)) }
    }

    /** Inverse of [toJson]. */
    fun fromJson(o: JsonObject): State {
        fun s(k: String) = o[k]?.jsonPrimitive?.content
        require(o["v"]?.jsonPrimitive?.int == 1)
        val skipped = LinkedHashMap<String, ByteArray>()
        o["skipped"]?.jsonObject?.forEach { (k, v) -> skipped[k] = unhex(v.jsonPrimitive.content) }
        return State(
            rk = unhex(s("rk")!!),
            dhs = keyPair(unhex(s("dhs")!!)),
            dhr = s("dhr"),
            cks = s("cks")?.let { unhex(it) },
            ckr = s("ckr")?.let { unhex(it) },
            ns = o["ns"]!!.jsonPrimitive.int,
            nr = o["nr"]!!.jsonPrimitive.int,
            pn = o["pn"]!!.jsonPrimitive.int,
            skipped = skipped,
            ad = unhex(s("ad")!!),
        )
    }

    /** Cleartext message header; bound into the message key so tampering fails authentication. */
    data class Header(val dh: String, val pn: Int, val n: Int) {
        /**
         * The separator keeps field boundaries unambiguous in the bound bytes.
         */
        fun bytes(): ByteArray = "$dh|$pn|$n".toByteArray(Charsets.UTF_8)
    }

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun unhex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
