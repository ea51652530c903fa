package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.crypto.DmRatchet
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * One lock serializes withdrawals and revocations across callers.
 */
object DmFs {
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    /** When this pubkey's key was marked as left for another device; null if it wasn't. */
    fun keyLeftAt(ctx: Context, pub: String): Long? = runCatching {
        val p = flagPrefs(ctx)
        // contains() tells an unset flag from a stored 0, which getLong alone returns for both.
        if (p.contains("left.$pub")) p.getLong("left.$pub", 0) else null
    }.getOrNull()

    /**
     * The key was left elsewhere: the left flag is set and either it is [Long.MAX_VALUE] or the peer's prekey was
     * created after the moment the key was left.
     */
    fun leftKeyElsewhere(ctx: Context, pub: String, now: Long = System.currentTimeMillis() / 1000): Boolean {
        val left = keyLeftAt(ctx, pub) ?: return false
        // With left = 1000, a prekey created at 1200 means elsewhere and one created at 900 does
        // not. No prekey means not elsewhere unless left is Long.MAX_VALUE.
        return elsewhere(left, peerPrekeyFull(ctx, pub, now)?.createdAt)
    }

    /** Timing rule behind [leftKeyElsewhere]. */
    fun elsewhere(left: Long, prekeyAt: Long?): Boolean =
        left == Long.MAX_VALUE || (prekeyAt != null && prekeyAt > left)

    private const val DELETION_REWARD_BACKOFF = 24 * 3600L

    /**
     * Withdraw this key's prekeys: signs a kind-5 deletion with the given secret and queues it for republishing.
     * Throttled to once per 24h per key. null if the key was already left elsewhere, when throttled, or on error.
     */
    fun withdrawLeftKey(ctx: Context, secret: ByteArray, now: Long = System.currentTimeMillis() / 1000): NostrEvent? =
        synchronized(lock) { runCatching {
            val pub = Nostr.pubkeyOf(secret)
            // A key already left elsewhere is never withdrawn, and the throttle timestamp stays
            // untouched.
            if (leftKeyElsewhere(ctx, pub, now)) return@synchronized null
            val p = flagPrefs(ctx)
            // With no stored "rewd" timestamp the last send counts as 0, so any now of at least
            // 86400 passes.
            if (now - p.getLong("rewd.$pub", 0) < DELETION_REWARD_BACKOFF) return@synchronized null
            val ev = Nostr.signWith(secret, 5, deletionTags(pub, null), "", now)
            // The timestamp is written before queuing, so a failure while queuing still throttles
            // the next try.
            p.edit().putLong("rewd.$pub", now).apply()
            addPendingDeletion(ctx, ev)
            ev
        }.getOrNull() }

    /** Address (kind:pubkey:d) of a key's prekey event. */
    fun prekeyAddress(owner: String): String = "30078:$owner:pyblock-dm-prekey"

    /** Kind-5 tags for this key's prekeys: the prekey event id if known, its address, and its kind. */
   fun deletionTags(
        owner: String,
        prekeyEventId: String?,
    ): List<List<String>> = buildList {
        if (prekeyEventId != null) add(listOf("e", prekeyEventId))
        add(listOf("a", prekeyAddress(owner)))
        add(listOf("k", "30078"))
    }

    /** True for a kind-5 deletion of the author's own prekey address. */
    fun isPrekeyDeletion(ev: NostrEvent): Boolean =
        ev.kind == 5 && ev.tags.any { it.size >= 2 && it[0] == "a" && it[1] == prekeyAddress(ev.pubkey) }

    private fun revocation(ctx: Context, now: Long): NostrEvent? = synchronized(lock) {
        // Without own keys there is nothing to revoke.
        if (loadMine(ctx).isEmpty()) return@synchronized null
        val sec = Nostr.secretKey(ctx)
        val pub = Nostr.xOnlyHex(sec)
        // The e tag is added only when a stored prekey event for our key parses to an id.
        val latest = runCatching { peers(ctx).getString("pev.$pub", null) }.getOrNull()
        val latestId = latest?.let { GiftWrap.parseEvent(it)?.id }
        Nostr.signWith(sec, 5, deletionTags(pub, latestId), "", now)
    }

    fun pendingDeletions(ctx: Context): List<NostrEvent> = runCatching {
        // Stored data that is not valid JSON yields an empty list, and entries that fail to parse
        // are skipped.
        json.parseToJsonElement(flagPrefs(ctx).getString("del", "[]") ?: "[]").jsonArray
            .mapNotNull { GiftWrap.parseEvent(it.jsonPrimitive.content) }
    }.getOrDefault(emptyList())

    private fun addPendingDeletion(ctx: Context, ev: NostrEvent) {
        // The id is removed first so a re-queued deletion moves to the end. Only the newest 8 are
        // kept and older ones are dropped.
        val l = (pendingDeletions(ctx).filter { it.id != ev.id } + ev).takeLast(8)
        saveDeletions(ctx, l)
    }

    /** Drops a deletion from the pending list once it's done. */
    fun deletionDone(ctx: Context, id: String) {
        val l = pendingDeletions(ctx).filter { it.id != id }
        saveDeletions(ctx, l)
    }

    private fun saveDeletions(ctx: Context, l: List<NostrEvent>) {
        val arr = buildJsonArray { l.forEach { add(JsonPrimitive(GiftWrap.eventJson(it).toString())) } }
        flagPrefs(ctx).edit().putString("del", arr.toString()).apply()
    }

    // --- 5) Prekey: build and verification -----------------------------------

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    /** The message signed with the DM key to bind it to the signed prekey. */
    fun proofMessage(spk: String): ByteArray = sha256("pyblock-dm-prekey|${spk.lowercase()}")

    /**
     * Prekeys expire 30 days (2592000 s) after now; with now = 1000 the expiration tag is
     * "2593000".
     */
    fun prekeyTags(dmSecret: ByteArray, spk: String, now: Long): List<List<String>> = listOf(
        listOf("d", "pyblock-dm-prekey"),
        listOf("p", spk),
        listOf("v", "1"),
        listOf("expiration", (now + 2592000L).toString()),
        listOf("proof", Nostr.schnorrSign(proofMessage(spk), dmSecret)),
    )

    /**
     * Uppercase hex fails this check even though proofMessage lowercases spk.
     */
    private fun hex64(s: String?): Boolean = s != null && s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Validate an incoming prekey event. null = not a prekey, expired, dated too far ahead, or a failed signature
     * or proof check.
     */
    fun verifyPrekey(ev: NostrEvent, now: Long): Prekey? {
        if (ev.kind != 30078 || ev.content.isNotEmpty()) return null
        if (tagValue(ev, "d") != "pyblock-dm-prekey" || tagValue(ev, "v") != "1") return null
        val pub = ev.pubkey
        val spk = tagValue(ev, "p") ?: return null
        // Only lowercase 64-char hex is accepted, and the signed prekey must differ from the DM
        // key.
        if (!hex64(pub) || !hex64(spk) || pub == spk) return null
        val exp = tagValue(ev, "expiration")?.toLongOrNull() ?: return null
        // Allows 15 minutes (900 s) of clock skew for created_at. An expiration equal to now
        // already counts as expired.
        if (exp <= now || ev.created_at > now + 900) return null // expired, or dated too far in the future
        if (!Nostr.verify(ev)) return null // event signature
        val proof = tagValue(ev, "proof") ?: return null
        if (!Nostr.schnorrVerify(proof, proofMessage(spk), pub)) return null // proof by the DM key
        return Prekey(pub, spk, ev.created_at, exp)
    }

    /**
     * The first tag with this name and at least two entries wins; later duplicates are ignored.
     */
    private fun tagValue(ev: NostrEvent, k: String): String? = ev.tags.firstOrNull { it.size >= 2 && it[0] == k }?.get(1)

    // --- 6) Own prekey publishing state (Prefs) ------------------------------------------

    private fun pubPrefs(ctx: Context) = ctx.getSharedPreferences("pyblock_dmfs_pub", Context.MODE_PRIVATE)

    fun publishState(ctx: Context) = runCatching {
        val p = pubPrefs(ctx)
        PublishState(p.getString("okId", null), p.getLong("okAt", 0), p.getInt("fail", 0), p.getLong("next", 0))
    }.getOrElse { PublishState() }

    fun savePublishState(ctx: Context, st: PublishState) = pubPrefs(ctx).edit()
        .putString("okId", st.okId).putLong("okAt", st.okAt).putInt("fail", st.failures).putLong("next", st.nextAt)
        .apply()

    // --- 7) Ratchet: session + tags -------------------------------
    /** Is this a ratchet message? (tag dr = 1) */
    fun isRatchet(tags: List<List<String>>): Boolean = tags.any { it.size >= 2 && it[0] == "dr" && it[1] == "1" }

    fun headerOf(tags: List<List<String>>): Header? =
        tags.firstOrNull { it.size >= 2 && it[0] == "drh" }?.get(1)?.let { Header.decode(it) }

    /** The tags put on a gift-wrap rumor carrying a ratchet message. */
    fun rumorTags(h: Header): List<List<String>> = listOf(
        listOf("dr", "1"),
        listOf("drh", h.encode()),
        listOf("alt", "Encrypted message (update the app to read it)"),
    )

    /**
     * Start a ratchet to a peer prekey (we are the initiator). [Session.x3dh] carries the X3DH parts of the header
     * for the messages sent until the other side answers. eka/dhs default to fresh key pairs.
     */
    fun initiate(
        myDm: DmRatchet.KeyPair,
        peerDm: String,
        peerSpk: String,
        now: Long,
        eka: DmRatchet.KeyPair = DmRatchet.newKeyPair(),
        dhs: DmRatchet.KeyPair = DmRatchet.newKeyPair(),
    ): Session {
        val sk = DmRatchet.x3dhInitiator(myDm, eka, peerDm, peerSpk)
        val st = DmRatchet.initAlice(sk, peerSpk, DmRatchet.ad(myDm.pk, peerDm), dhs)
        // The X3DH secret is zeroed once the ratchet state has been set up from it.
        sk.fill(0)
        return Session(st, Triple(myDm.pk, eka.pk, peerSpk), answered = false, idleSince = now, ek = eka.pk, peerSpk = peerSpk, nextAt = now)
    }

    /** Send on a session: returns (header with the x3dh parts if not yet answered, ciphertext). */
    fun encryptOn(s: Session, plaintext: String, nonce: ByteArray = DmRatchet.randomNonce()): Pair<Header, String> {
        val (h, st) = DmRatchet.encrypt(s.st, plaintext, nonce)
        // The X3DH parts go on every message until the peer answers.
        val x = if (!s.answered) s.x3dh else null
        val hh = Header(h.dh, h.pn, h.n, x?.first, x?.second, x?.third)
        return hh to st
    }
}
