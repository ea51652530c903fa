package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.crypto.DmRatchet
import com.dalvitor.pyblock.data.store.SecurePrefs
import java.security.MessageDigest
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put


/**
 * Forward secrecy for DMs: we publish a signed prekey event (kind 30078)
 * and rotate it. Disabling the feature or changing identity queues a kind-5
 * deletion for the published prekey.
 */
object DmFs {

    const val ALT = "Encrypted message (update the app to read it)"
    const val KIND = 30078
    const val KIND_DELETION = 5 // NIP-09 deletion
    const val LEFT_ON_OTHER_DEVICE = Long.MAX_VALUE // marks a key that left on another device
    const val PREFIX = "pyblock:dmprekey?ev="
    const val D_TAG = "pyblock-dm-prekey"
    const val MAX_SESSIONS = 3
    const val MAX_MINE = 32
    const val SPK_TTL_S = 30L * 24L * 3600L
    const val SESSION_IDLE_S = 30L * 24L * 3600L
    const val ROTATE_S = 7L * 24L * 3600L
    const val DIRECTORY_FIRST_BACK_S = 31L * 24L * 3600L
    const val DIRECTORY_OVERLAP_S = 8L * 24L * 3600L
    const val DIRECTORY_EVERY_S = 6L * 3600L
    const val REMEMBER_S = 14L * 24L * 3600L
    const val SKIP_TTL_S = SPK_TTL_S
    const val KEEP_S = 30L * 24L * 3600L
    const val CACHE_TTL_S = 7L * 24L * 3600L
    const val CACHE_MAX = 500
    const val SENT_KEEP_S = 24L * 3600L
    private const val SENT_MAX = 200
    private const val MAX_EKS = 64
    private const val REMEMBER_MAX = 2000
    const val LIVE_BACK_S = 120L
    const val INITIAL_REPLAY_SLACK_S = 25L * 3600L
    const val STALE_INITIAL_MESSAGES = 3
    const val STALE_INITIAL_S = 60L * 60L

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every read and write of the DM preferences in this object runs under this lock, so a load,
     * change and save of a peer's book cannot interleave with another. The *In functions take no
     * lock; the public entry points wrap them in synchronized(lock).
     */
    private val lock = Any()

    private fun flagPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("pyblock_dmfs", 0)

    private fun choicePrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("pyblock_fs_choice", 0)

    fun enabled(ctx: Context): Boolean = runCatching {
        // Defaults to ON; a failure while reading the preferences also counts as ON.
        val choice = choicePrefs(ctx)
        // One-time migration from the old dmfs flag: only the old flag being false
        // together with offAt>0 restores "off".
        if (!choice.getBoolean("migrated", false)) {
            val old = flagPrefs(ctx)
            val oldDisabled = old.contains("") && !old.getBoolean("", false) && old.getLong("offAt", 0) > 0L
            choice.edit().putBoolean("migrated", true).apply { if (oldDisabled) putBoolean("off", true) }.commit()
            // A deletion still pending under the old flag becomes a queued kind-5.
            val pendingDeletion = old.getBoolean("delPending", false)
            old.edit().remove("").remove("delPending").remove("rot").apply()
            if (pendingDeletion) runCatching {
                revocation(ctx, System.currentTimeMillis() / 1000)?.let { addPendingDeletion(ctx, it) }
            }
            // Move legacy per-peer records into PeerMeta.
            migrateLegacyPeers(ctx)
        }
        !choice.getBoolean("off", false)
    }.getOrDefault(true)

    fun setEnabled(ctx: Context, on: Boolean, now: Long = System.currentTimeMillis() / 1000) {
        val was = enabled(ctx)
        if (was && !on) {
            // Queue a deletion for the published prekey unless we are standing down.
            if (!standingDown(ctx, now)) runCatching { revocation(ctx, now)?.let { addPendingDeletion(ctx, it) } }
            choicePrefs(ctx).edit().putBoolean("migrated", true).putBoolean("off", true).commit()
            flagPrefs(ctx).edit().putLong("offAt", now).remove("").apply()
            // Drop the record kept under our own x-only key.
            runCatching { synchronized(lock) { peers(ctx).edit().remove("" + Nostr.xOnlyHex(Nostr.secretKey(ctx))).apply() } }
            savePublishState(ctx, PublishState())
            return
        } else {
            if (!was && on) {
                // Re-enabling after a disable starts with a fresh signed prekey.
                if (flagPrefs(ctx).getLong("offAt", 0) > 0L) runCatching {
                    synchronized(lock) {
                        val cur = loadMine(ctx)
                        val nkp = DmRatchet.newKeyPair()
                        cur.add(0, MySpk(DmRatchet.hex(nkp.sk), nkp.pk, now))
                        saveMine(ctx, cur)
                    }
                }
            }
            if (on) choicePrefs(ctx).edit().putBoolean("migrated", true).remove("off").commit()
        }
        // A repeated off keeps the time it was first turned off, which maintain's wipe counts from.
        flagPrefs(ctx).edit().apply { if (on) remove("offAt") }.remove("").apply()
    }

    /** True when the served prekey is none of ours and is newer than our newest one. */
    fun sharedKeyConflict(served: Prekey, mine: List<Pair<String, Long>>): Boolean {
        if (mine.isEmpty()) return false
        return mine.none { it.first == served.spk } && served.createdAt > mine.first().second
    }

    fun standingDown(ctx: Context, now: Long = System.currentTimeMillis() / 1000): Boolean = runCatching {
        val raw = flagPrefs(ctx).getString("", null) ?: return@runCatching false
        val parts = raw.split(*charArrayOf())
        val expires = parts.getOrNull(2)?.toLongOrNull() ?: 0L
        if (expires <= now) {
            flagPrefs(ctx).edit().remove("").apply()
            false
        } else true
    }.getOrDefault(false)

    /** Checks a served prekey event of our own; on a conflict with our keys it records
     *  a stand-down and returns true unless one was already in effect. */
    fun noteOwnPrekeyServed(ctx: Context, ev: NostrEvent, now: Long): Boolean = synchronized(lock) {
        runCatching {
            if (!enabled(ctx)) return@synchronized false
            val prekey = verifyPrekey(ev, now) ?: return@synchronized false
            if (prekey.owner != Nostr.xOnlyHex(Nostr.secretKey(ctx))) return@synchronized false
            if (!sharedKeyConflict(prekey, loadMine(ctx).map { it.pk to it.at })) return@synchronized false
            val alreadyStaticallyStandingDown = standingDown(ctx, now)
            // Remember the conflicting prekey until it expires.
            flagPrefs(ctx).edit().putString("", "${prekey.spk}|${prekey.createdAt}|${prekey.expiresAt}").commit()
            !alreadyStaticallyStandingDown
        }.getOrDefault(false)
    }

    /** Wipes the key material once the feature has been off for more than 30 days. */
    fun maintain(ctx: Context, now: Long = System.currentTimeMillis() / 1000) {
        val raw = runCatching { flagPrefs(ctx).getLong("offAt", 0) }.getOrDefault(0L)
        if (!enabled(ctx) && raw > 0L && now - raw > 30L * 24L * 3600L) {
            wipe(ctx)
            flagPrefs(ctx).edit().remove("offAt").apply()
        }
    }

    /** Called before our signing identity is replaced: records the old key as left,
     *  queues a deletion for its prekey and clears all local material. */
    fun identityChanging(ctx: Context, now: Long = System.currentTimeMillis() / 1000) {
        runCatching {
            noteKeyLeft(
                ctx, Nostr.pubkeyOf(Nostr.secretKey(ctx)),
                if (standingDown(ctx, now)) LEFT_ON_OTHER_DEVICE else now
            )
        }
        if (!standingDown(ctx, now)) runCatching { revocation(ctx, now)?.let { addPendingDeletion(ctx, it) } }
        runCatching { flagPrefs(ctx).edit().remove("").apply() }
        wipe(ctx)
        runCatching { savePublishState(ctx, PublishState()) }
    }

    /** Folds legacy per-peer date entries into PeerMeta and moves the old "oids"
     *  list into the "opened" map. */
    private fun migrateLegacyPeers(ctx: Context): Result<Boolean?> = runCatching {
        val pr = peers(ctx); val all = pr.all; val ed = pr.edit()
        val legacy = all.keys.filter { it.startsWith("del.") || it.startsWith("") }
        val pairs = legacy.map { key -> key.substringAfter('.') }
        for (short in pairs.toSet()) {
            val d = (all["del.$short"] as? Long) ?: 0L
            val s = (all["" + short] as? Long) ?: 0L
            val meta = loadMetaIn(pr, short)
            saveMetaIn(pr, short, meta.copy(
                deletedAt = maxOf(meta.deletedAt, d),
                deadAt = if (s > 0L) maxOf(meta.deadAt, s) else meta.deadAt,
                staleAt = maxOf(meta.staleAt, s),
            ))
        }
        for (key in all.keys.filter {
            it.startsWith("del.") || it.startsWith("") || it.startsWith("pid.") ||
                it.startsWith("") || it.startsWith("") || it == ""
        }) ed.remove(key)
        ed.apply()
        val secure = sec(ctx)
        secure.getString("oids", null)?.let { old ->
            val now = System.currentTimeMillis() / 1000
            val opened = rememberedIn(secure, "opened", now)
            old.split(',').mapNotNull {
                it.split(*charArrayOf()).takeIf { p -> p.size == 2 }?.let { p -> p[0] to (p[1].toLongOrNull() ?: 0L) }
            }.filter { now - it.second <= REMEMBER_S }.forEach { opened[it.first] = it.second }
            secure.edit().putString("opened", buildJsonObject { for (e in opened) put(e.key, e.value) }.toString()).remove("oids").commit()
        }
    }

    fun noteKeyLeft(ctx: Context, pub: String, at: Long) {
        flagPrefs(ctx).edit().putLong("left.$pub", at).apply()
    }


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
        return Session(st, Triple(myDm.pk, eka.pk, peerSpk), answered = false, at = now, ek0 = eka.pk, peerSpk = peerSpk, born = now)
    }

    /** Send on a session: returns (header with the x3dh parts if not yet answered, ciphertext). */
    fun encryptOn(s: Session, plaintext: String, nonce: ByteArray = DmRatchet.randomNonce()): Pair<Header, String> {
        val (h, st) = DmRatchet.encrypt(s.st, plaintext, nonce)
        // The X3DH parts go on every message until the peer answers.
        val x = if (!s.answered) s.x3dh else null
        val hh = Header(h.dh, h.pn, h.n, x?.first, x?.second, x?.third)
        return hh to st
    }

    // pure decision-return for pruning
    class Gone(val s: Session, val pos: Int, val why: String)

    fun openWith(
        sessions: List<Session>,
        sender: String,
        h: Header,
        payload: String,
        myDm: DmRatchet.KeyPair,
        spkSecret: (String) -> ByteArray?,
        now: Long,
        nextDhs: () -> DmRatchet.KeyPair = DmRatchet::newKeyPair,
        usedEks: Set<String> = emptySet(),
        rumorAt: Long? = null,
        minInitialAt: Long = 0,
        alreadyOpened: Boolean = false,
    ): Pair<String, Session>? {
        for (s in sessions) {
            // Existing sessions are tried before the initial handshake, so a resent first message of a
            // held session opens here.
            val r = DmRatchet.decrypt(s.st, h.ratchet, payload, nextDhs) ?: continue
            s.answered = true
            s.at = now
            s.rxAt = now
            return r to s
        }
        if (h.initial && h.ik == sender) {
            if (alreadyOpened) return null
            // an initial message whose ephemeral key was already used or is held by a session is a replay
            if (h.ek in usedEks) return null
            if (sessions.any { it.ek0 == h.ek }) return null
            if (rumorAt != null && rumorAt < minInitialAt) return null
            val base = spkSecret(h.spk!!) ?: return null
            val spk = runCatching { DmRatchet.keyPair(base) }.getOrNull() ?: return null
            // The key pair rebuilt from the stored secret must match the header's SPK, or the message
            // was not made for that prekey.
            if (spk.pk != h.spk) return null
            val km = runCatching { DmRatchet.x3dhResponder(myDm, spk, h.ik, h.ek!!) }.getOrNull() ?: return null
            val st = DmRatchet.initBob(km, spk, DmRatchet.ad(h.ik, myDm.pk))
            // The shared secret is zeroed once the ratchet state has been built from it.
            km.fill(0)
            val r = DmRatchet.decrypt(st, h.ratchet, payload, nextDhs) ?: return null
            // The new session stores h.ek as ek0, so a replay of this initial message is refused by the
            // check above.
            return r to Session(st, null, true, now, h.ek, null, now, now)
        }
        return null
    }

    // cutoff for new initial messages: 90000 s before the latest inbound, or 0 if none
    fun minInitialAt(sessions: List<Session>): Long =
        sessions.maxOfOrNull { it.rxAt }?.let { if (it > 0L) it - 90_000L else 0L } ?: 0L

    // mutate-in-place: stamp/expire then order
    fun stampAndExpire(s: Session, now: Long) {
        val ks = s.st.skipped.keys
        // New skipped keys are stamped before expiry runs, so a key is first timed from the call that
        // sees it.
        ks.forEach { if (it !in s.ska) s.ska[it] = now }
        s.ska.keys.retainAll(ks)
        // 2_592_000 s is 30 days.
        val expired = s.ska.filterValues { now - it > 2_592_000L }.keys
        expired.forEach { s.st.skipped.remove(it)?.fill(0); s.ska.remove(it) }
        orderSkipped(s)
    }

    fun orderSkipped(s: Session) {
        // Oldest stamp first, with key order breaking ties. An unstamped key counts as 0 and sorts
        // first.
        val ordered = s.st.skipped.entries.sortedWith(compareBy({ s.ska[it.key] ?: 0L }, { it.key })).map { it.key to it.value }
        s.st.skipped.clear(); ordered.forEach { (k, v) -> s.st.skipped[k] = v }
    }

    // keeps the first session and `protect`; drops the other idle ones
    fun pruneSessions(sessions: MutableList<Session>, now: Long, protect: Session? = null) {
        if (sessions.size <= 1) return
        val keep = sessions.filterIndexed { i, s -> i == 0 || s === protect || !idle(s, now) }
        sessions.clear()
        sessions.addAll(keep)
    }

    // idle: neither sent nor received on it for more than 30 days
    private fun idle(s: Session, now: Long): Boolean =
        now - maxOf(s.at, s.rxAt) > 2_592_000L

    // index of the session with the latest inbound message; the one holding `marker`
    // wins unless another has received more recently
    fun latestInbound(l: List<Session>, marker: String?): Int? {
        var best: Int? = null
        // Strict ">" keeps the earlier index on ties.
        for (i in l.indices) if (l[i].rxAt > 0L) if (best == null || l[i].rxAt > l[best].rxAt) best = i
        if (marker == null) return best
        val o = l.indexOfFirst { it.ek0 == marker }
        if (o < 0) return best
        // On equal rxAt the marker's session wins.
        return if (best == null) o else if (l[best].rxAt > l[o].rxAt) best else o
    }

    // keeps up to three sessions (plus the latest inbound one as an extra slot),
    // drops idle ones other than the first and the latest inbound; lin is the
    // latest inbound session's ek0, else marker while a session still holds it
    fun keepSessions(l: List<Session>, marker: String?, now: Long): Kept {
        val new = latestInbound(l, marker)
        val kept = mutableListOf<Session>()
        val gone = mutableListOf<Gone>()
        var extra = false
        for (i in l.indices) {
            when {
                // The idle check runs before the cap, so the first and the latest inbound session are
                // never dropped as idle.
                i != 0 && i != new && idle(l[i], now) -> gone.add(Gone(l[i], i, "idle"))
                kept.size < 3 -> kept.add(l[i])
                // Example: five active sessions with the latest inbound at index 4 keep 0, 1, 2 and 4,
                // drop 3 for "cap" and set extraSlot.
                i != new -> gone.add(Gone(l[i], i, "cap"))
                else -> { kept.add(l[i]); extra = true }
            }
        }
        val lineage = new?.let { l[it].ek0 } ?: marker?.takeIf { m -> l.any { it.ek0 == m } }
        return Kept(kept, gone, lineage, extra)
    }

    // diagnostic-only why-text classification (no behavioral branch)
    fun missNote(sessions: MutableList<Session>, eks: Collection<String>, h: Header): String {
        val knownDh = sessions.any { it.st.dhr == h.dh }
        // Matches skipped keys stored under this ratchet key.
        val stashed = sessions.any { s -> s.st.skipped.keys.any { it.startsWith(h.dh + ":") } }
        val why = when {
            h.initial && sessions.any { it.ek0 == h.ek } ->
                "first message of a session we hold, didn't open"
            h.initial && h.ek != null && h.ek in eks ->
                "first message of a session we no longer hold (dropped; its handshake is in the replay list)"
            h.initial ->
                "first message, new handshake failed (SPK or KEM seed unknown, or too old)"
            !knownDh && !stashed ->
                "unknown ratchet key: a session we don't hold (dropped, or never had) or a lost DH step"
            else ->
                "known ratchet key, message key missing (spent, or skipped key gone)"
        }
        val sess = sessions.joinToString(", ") { "${DmFsDiag.p8(it.ek0)} rx=${it.rxAt}" }
        return "miss dh=${DmFsDiag.p8(h.dh)} pn=${h.pn} n=${h.n}${if (h.initial) " ek=${DmFsDiag.p8(h.ek)}" else ""} sessions=${sessions.size} [$sess]: $why"
    }

    fun sessionToJson(s: Session): JsonObject = buildJsonObject {
        put("st", DmRatchet.toJson(s.st))
        put("ans", s.answered); put("at", s.at)
        if (s.ek0 != null) put("ek0", s.ek0!!)
        if (s.peerSpk != null) put("pspk", s.peerSpk!!)
        put("rx", s.rxAt); put("born", s.born)
        s.x3dh?.let { (ik, ek, spk) -> put("ik", ik); put("ek", ek); put("spk", spk) }
        if (s.ska.isNotEmpty()) put("ska", buildJsonObject { for ((k, v) in s.ska) put(k, v) })
    }


    private const val MAX_EKS_PER_PEER = 64

    private const val ρ_INTERVAL = 7 * 86400L         // weekly

    class Book(
        val sessions: MutableList<Session>,
        val eks: MutableList<String>,
        var lin: String? = null,
    )
    class Kept(
        val sessions: List<Session>,
        val gone: List<Gone>,
        val lin: String?,
        val extraSlot: Boolean,
    )


    fun sessionFromJson(o: JsonObject): Session? = try {
        val epk = o["ik"]?.jsonPrimitive?.content?.let {
            // When ik is present, ek and spk are required; a missing one throws and the session is
            // dropped.
            Triple(it, o["ek"]!!.jsonPrimitive.content, o["spk"]!!.jsonPrimitive.content)
        }
        val state = DmRatchet.fromJson(o["st"]!!.jsonObject)
        val ans = o["ans"]!!.jsonPrimitive.boolean
        val at = o["at"]!!.jsonPrimitive.long
        Session(
            state, epk, ans, at,
            o["ek0"]?.jsonPrimitive?.content,
            when {
                // A present pspk key wins over spk0, and both win over the spk from the ik triple.
                o.containsKey("pspk") -> o["pspk"]?.jsonPrimitive?.content
                o.containsKey("spk0") -> o["spk0"]?.jsonPrimitive?.content
                else -> epk?.third
            },
            o["rx"]?.jsonPrimitive?.long ?: if (ans) at else 0L,
            o["born"]?.jsonPrimitive?.long ?: 0L,
            o["ska"]?.jsonObject?.mapValues { it.value.jsonPrimitive.long }
                ?.toMutableMap() ?: mutableMapOf(),
        ).also { orderSkipped(it) }
    } catch (e: Throwable) { null }

    private fun sec(ctx: Context) =
        SecurePrefs.open(ctx, "pyblock_dmfs_sec", "pyblock_dmfs_sec_legacy", true)

    private fun peers(ctx: Context) = ctx.getSharedPreferences("pyblock_dmfs_peers", Context.MODE_PRIVATE)

    // "s:<peer>" → {"s":[session...], "eks":[ek0...], "lin":<marker>}
    private fun loadBook(ctx: Context, peer: String, now: Long = System.currentTimeMillis() / 1000): Book =
        loadBookIn(sec(ctx), peer, now)

    internal fun loadBookIn(p: SharedPreferences, peer: String, now: Long): Book {
        val raw = p.getString("s:$peer", null)
        if (raw != null) {
            try {
                val o = json.parseToJsonElement(raw).jsonObject
                val b = Book(
                    o["s"]!!.jsonArray.mapNotNull { sessionFromJson(it.jsonObject) }.toMutableList(),
                    o["eks"]?.jsonArray?.map { it.jsonPrimitive.content }?.toMutableList() ?: mutableListOf(),
                    o["lin"]?.jsonPrimitive?.content,
                )
                b.sessions.forEach { stampAndExpire(it, now) }
                // round is the same list as b.sessions, not a copy.
                val round = b.sessions
                // The latest inbound session is picked before pruning, so pruning sees it.
                val lf = latestInbound(b.sessions, b.lin)?.let { b.sessions[it] }
                pruneSessions(round, now, lf)
                return b
            } catch (_: Throwable) {}
        }
        return Book(mutableListOf(), mutableListOf())
    }

    private fun saveBook(ctx: Context, peer: String, b: Book, now: Long = System.currentTimeMillis() / 1000) {
        saveBookIn(sec(ctx), peer, b, now)
    }

    internal fun saveBookIn(p: SharedPreferences, peer: String, b: Book, now: Long) {
        b.sessions.forEach { stampAndExpire(it, now) }
        // Every session's ek0 is merged into eks without duplicates, so eks keeps keys whose
        // sessions were dropped.
        for (k0 in b.sessions.mapNotNull { it.ek0 }) if (k0 !in b.eks) b.eks.add(k0)
        // The oldest entries sit at the front and are dropped first, leaving at most 64.
        while (b.eks.size > MAX_EKS_PER_PEER) b.eks.removeAt(0)
        // Both the session list and lin are replaced by what keepSessions returns, so lin always
        // matches the stored sessions.
        val kept = keepSessions(b.sessions, b.lin, now)
        b.sessions.clear(); b.sessions.addAll(kept.sessions); b.lin = kept.lin
        val o = buildJsonObject {
            put("s", buildJsonArray { for (s in b.sessions) add(sessionToJson(s)) })
            put("eks", buildJsonArray { for (k in b.eks) add(JsonPrimitive(k)) })
            b.lin?.let { put("lin", it) }
        }
        p.edit().putString("s:$peer", o.toString()).commit()
    }

    /**
     * Errors count as not knowing the peer.
     */
    fun knows(ctx: Context, peerDm: String, now: Long = System.currentTimeMillis() / 1000): Boolean = synchronized(lock) { try {
        val b = loadBook(ctx, peerDm, now)
        b.sessions.isNotEmpty() || b.eks.isNotEmpty() || loadSent(ctx, peerDm).isNotEmpty()
    } catch (_: Throwable) { false } }
    fun activeWith(ctx: Context, peerDm: String,
        now: Long = System.currentTimeMillis() / 1000): Boolean = synchronized(lock) { try {
        // When disabled or standing down, this returns false before any book is read.
        if (!DmFs.enabled(ctx) || DmFs.standingDown(ctx, now)) return@synchronized false
        val s = loadBook(ctx, peerDm, now).sessions.firstOrNull()
        DmFs.sendPlan(s, DmFs.peerPrekeyFull(ctx, peerDm, now),
            DmFs.loadMeta(ctx, peerDm), now) != DmFs.SendPlan.PLAIN
    } catch (_: Throwable) { false } }

    // Our own prekey pairs (sk, pk, created-at), kept as a JSON array in the secure prefs.
    private fun loadMine(ctx: Context): MutableList<MySpk> {
        val raw = sec(ctx).getString("mine", null)
        if (raw != null) {
            try {
                return json.parseToJsonElement(raw).jsonArray.map {
                    val o = it.jsonObject
                    MySpk(o["sk"]!!.jsonPrimitive.content,
                        o["pk"]!!.jsonPrimitive.content, o["at"]!!.jsonPrimitive.long)
                }.toMutableList()
            } catch (_: Throwable) {}
        }
        return mutableListOf()
    }

    private fun saveMine(ctx: Context, l: List<MySpk>) {
        val a = buildJsonArray {
            for (m in l) add(buildJsonObject {
                put("sk", m.sk); put("pk", m.pk); put("at", m.at)
            })
        }
        sec(ctx).edit().putString("mine", a.toString()).commit()
    }

    // → (roll a fresh slot now: none yet or slot 0 is a week old,
    //    indices past 0 that are older than 30 days or at index 32 and beyond).
    fun rotationPlan(ages: List<Long>, now: Long): Pair<Boolean, Set<Int>> {
        // Roll when there are no slots yet or slot 0 is at least a week old; with ages = [now - 8
        // * 86400], 691200 >= 604800, so roll is true.
        val roll = ages.isEmpty() || now - ages.first() >= ρ_INTERVAL
        // Index 0 is never marked aged. Later slots are aged past 30 days (2592000 s), and index
        // 32 onward always are, whatever their age.
        val aged = ages.indices.filter { it > 0 && (now - ages[it] > 30 * 86400L || it >= 32) }.toSet()
        return roll to aged
    }

    fun currentPrekey(ctx: Context, now: Long): NostrEvent? = synchronized(lock) { runCatching {
        var cur = loadMine(ctx).toMutableList()
        val (generate, prune) = rotationPlan(cur.map { it.at }, now)
        if (prune.isNotEmpty()) cur = cur.filterIndexed { i, _ -> i !in prune }.toMutableList()
        if (generate) {
            val kp = DmRatchet.newKeyPair()
            cur.add(0, MySpk(DmRatchet.hex(kp.sk), kp.pk, now))   // newest FIRST
        }
        if (generate || prune.isNotEmpty()) saveMine(ctx, cur)
        val cur0 = cur.first()                                    // current advertised SPK
        val sk = Nostr.secretKey(ctx)
        val me = Nostr.xOnlyHex(sk)
        // Re-sign only when the advertised SPK changed; a cached, still valid
        // prekey for the current SPK is returned as is.
        runCatching { peers(ctx).getString("" + me, null) }.getOrNull()?.let { GiftWrap.parseEvent(it) }?.let { ex ->
            val cached = ex.tags.any { it.size >= 2 && it[0] == "" && it[1] == cur0.pk }
            if (cached && verifyPrekey(ex, now) != null) return@runCatching ex   // adopted incoming
        }
        val signed = Nostr.signWith(sk, 30078, prekeyTags(sk, cur0.pk, cur0.at), "", cur0.at)
        peers(ctx).edit().putString("" + me, GiftWrap.eventJson(signed).toString()).apply()
        signed
    }.getOrNull() }

    /** Verify a signed prekey event FROM US and adopt it as the cached
     *  own-prekey iff our local current SPK matches it. */
    fun adoptOwnPrekey(ctx: Context, ev: NostrEvent, now: Long): Boolean = synchronized(lock) { runCatching {
        val p = verifyPrekey(ev, now) ?: return false
        val cur = loadMine(ctx).firstOrNull() ?: return false
        if (p.spk != cur.pk || p.owner != Nostr.xOnlyHex(Nostr.secretKey(ctx))) return false
        peers(ctx).edit().putString("" + p.owner, GiftWrap.eventJson(ev)).apply()
        true
    }.getOrDefault(false) }

    /** Secret key of one of our own SPKs, or null if it is no longer kept. */
    private fun mySpkSecret(ctx: Context, spk: String): ByteArray? =
        loadMine(ctx).firstOrNull { it.pk == spk }?.let { DmRatchet.unhex(it.sk) }

    /** Store a received prekey iff it's valid, not withdrawn and newer than
     *  the cached one. */
    fun notePrekey(ctx: Context, ev: NostrEvent, now: Long = System.currentTimeMillis() / 1000): Prekey? =
        notePrekeyIn(peers(ctx), ev, now)

    internal fun notePrekeyIn(pr: SharedPreferences, ev: NostrEvent, now: Long): Prekey? {
        val p = verifyPrekey(ev, now) ?: return null
        if (loadMetaIn(pr, p.owner).deletedAt >= p.createdAt) return null   // withdrawn; never resurrect
        val cur = pr.getString(p.owner, null)?.split("|")
        if (cur != null && cur.size == 3 && (cur[1].toLongOrNull() ?: 0L) >= p.createdAt) return p  // valid, not newer
        pr.edit().putString(p.owner, "${p.spk}|${p.createdAt}|${p.expiresAt}").apply()
        return p
    }

    /** The peer's CURRENT cached prekey SPK, or null if none/expired. */
    fun peerPrekey(ctx: Context, peerDm: String, now: Long = System.currentTimeMillis() / 1000): String? =
        peerPrekeyFull(ctx, peerDm, now)?.spk

    // Stored as "spk|created|expiresAt".
    fun peerPrekeyFull(ctx: Context, peerDm: String, now: Long = System.currentTimeMillis() / 1000): Prekey? =
        peerPrekeyFullIn(peers(ctx), peerDm, now)

    internal fun peerPrekeyFullIn(pr: SharedPreferences, peerDm: String, now: Long): Prekey? {
        val cur = pr.getString(peerDm, null)?.split("|") ?: return null
        if (cur.size != 3) return null
        val created = cur[1].toLongOrNull() ?: return null
        val expiresAt = cur[2].toLongOrNull() ?: return null
        if (expiresAt <= now) return null
        return Prekey(peerDm, cur[0], created, expiresAt)
    }

    private fun loadMeta(ctx: Context, peerDm: String): PeerMeta = loadMetaIn(peers(ctx), peerDm)

    // Stored as "deletedAt|deadAt|staleAt|resetAt"; the last two may be missing.
    internal fun loadMetaIn(pr: SharedPreferences, peerDm: String): PeerMeta = runCatching {
        val p = pr.getString("" + peerDm, null)?.split("|") ?: return PeerMeta()
        PeerMeta(
            p[0].toLong(),
            p[1].toLong(),
            p.getOrNull(2)?.toLongOrNull() ?: 0L,
            p.getOrNull(3)?.toLongOrNull() ?: 0L,
        )
    }.getOrDefault(PeerMeta())

    private fun saveMeta(ctx: Context, peerDm: String, m: PeerMeta) = saveMetaIn(peers(ctx), peerDm, m)

    private fun saveMetaIn(pr: SharedPreferences, peerDm: String, m: PeerMeta) {
        pr.edit().putString("" + peerDm, "${m.deletedAt}|${m.deadAt}|${m.staleAt}|${m.resetAt}").commit()
    }

    fun withdrawn(ctx: Context, peerDm: String): Boolean =
        runCatching { withdrawnIn(peers(ctx), peerDm) }.getOrDefault(false)

    /** The peer deleted its prekey and no newer one has been cached since. */
    internal fun withdrawnIn(pr: SharedPreferences, peerDm: String): Boolean =
        loadMetaIn(pr, peerDm).deletedAt > 0L && pr.getString(peerDm, null) == null

    private fun markHadFs(ctx: Context, peerDm: String) {
        runCatching { peers(ctx).edit().putBoolean("" + peerDm, true).apply() }
    }

    /** Returns and clears the flag set by markHadFs. */
    fun takeHadFs(ctx: Context, peerDm: String): Boolean = synchronized(lock) { runCatching {
        val pr = peers(ctx)
        if (!pr.getBoolean("" + peerDm, false)) return false
        pr.edit().remove("" + peerDm).apply()
        true
    }.getOrDefault(false) }

    fun notePrekeyDeleted(ctx: Context, ev: NostrEvent, now: Long = System.currentTimeMillis() / 1000): Boolean =
        synchronized(lock) { notePrekeyDeletedIn(peers(ctx), ev, now) }

    internal fun notePrekeyDeletedIn(pr: SharedPreferences, ev: NostrEvent, now: Long): Boolean {
        // Deletions dated more than 15 minutes ahead of our clock are ignored.
        if (!isPrekeyDeletion(ev) || ev.created_at > now + 900) return false
        val owner = ev.pubkey
        val meta = loadMetaIn(pr, owner)
        if (ev.created_at <= meta.deletedAt) return false
        saveMetaIn(pr, owner, meta.copy(deletedAt = ev.created_at))
        // Drop the cached prekey unless it is newer than the deletion.
        val cur = pr.getString(owner, null)?.split("|")
        if (cur != null && cur.size == 3 && (cur[1].toLongOrNull() ?: 0L) <= ev.created_at) {
            pr.edit().remove(owner).apply()
        }
        return true
    }

    fun peerFsState(ctx: Context, peerDm: String, now: Long = System.currentTimeMillis() / 1000): Pair<Prekey?, Long> =
        runCatching { peerFsStateIn(peers(ctx), peerDm, now) }.getOrDefault(null to 0L)

    internal fun peerFsStateIn(pr: SharedPreferences, peerDm: String, now: Long): Pair<Prekey?, Long> =
        peerPrekeyFullIn(pr, peerDm, now) to loadMetaIn(pr, peerDm).deletedAt

    fun working(s: Session?, meta: PeerMeta): Boolean = s != null && (meta.deadAt == 0L || s.born > meta.deadAt)

    /**
     * How the next message to a peer goes: on the current session while it works and is not idle,
     * on a new session when the peer serves a live prekey newer than the replay floor, else plain.
     */
    fun sendPlan(s: Session?, pre: Prekey?, meta: PeerMeta, now: Long): SendPlan = when {
        s != null && working(s, meta) && now - maxOf(s.at, s.rxAt) <= SESSION_IDLE_S -> SendPlan.USE
        pre != null && pre.expiresAt > now && pre.createdAt > meta.staleAt -> SendPlan.NEW_SESSION
        else -> SendPlan.PLAIN
    }

    /** Replay floor after a reset: a new session needs a prekey newer than the one we held (none held: any). */
    fun staleFloor(heldAt: Long, resetAt: Long): Long = if (heldAt > 0L) minOf(heldAt, resetAt) else 0L

    /** What to resend after the peer's reset: our recent sends from the failed one on (all when it is unknown), oldest first. */
    fun resendSet(sent: List<Pair<String, Long>>, failedId: String?, now: Long): List<Pair<String, Long>> {
        val recent = sent.filter { now - it.second <= SENT_KEEP_S }.sortedWith(DmFsResendSetComparator<Any>())
        val from = recent.indexOfFirst { it.first == failedId }
        return if (from >= 0) recent.drop(from) else recent
    }

    /** Our recent forward-secret sends to [peerDm] as (rumor id, time). */
    fun loadSent(ctx: Context, peerDm: String): List<Pair<String, Long>> = loadSentIn(sec(ctx), peerDm)

    internal fun loadSentIn(p: SharedPreferences, peerDm: String): List<Pair<String, Long>> =
        (p.getString("sent:$peerDm", "") ?: "").split(',').mapNotNull { e ->
            val f = e.split('|')
            if (f.size == 2) f[1].toLongOrNull()?.let { f[0] to it } else null
        }

    internal fun saveSentIn(p: SharedPreferences, peerDm: String, l: List<Pair<String, Long>>) {
        val e = p.edit()
        if (l.isEmpty()) e.remove("sent:$peerDm")
        else e.putString("sent:$peerDm", l.takeLast(SENT_MAX).joinToString(",") { "${it.first}|${it.second}" })
        e.commit()
    }

    /** Records a forward-secret send to [peerDm], so a reset from the peer can have it resent. */
    fun noteSent(ctx: Context, peerDm: String, rumorId: String, at: Long, now: Long = System.currentTimeMillis() / 1000) {
        synchronized(lock) {
            runCatching {
                val p = sec(ctx)
                saveSentIn(p, peerDm, loadSentIn(p, peerDm)
                    .filter { it.first != rumorId && now - it.second <= SENT_KEEP_S } + (rumorId to at))
            }
        }
    }

    /** Ids remembered under [key] with their time; those older than [REMEMBER_S] are left out. */
    internal fun rememberedIn(p: SharedPreferences, key: String, now: Long): MutableMap<String, Long> = runCatching {
        json.parseToJsonElement(p.getString(key, null) ?: "{}").jsonObject
            .mapValues { it.value.jsonPrimitive.long }.filterValues { now - it <= REMEMBER_S }.toMutableMap()
    }.getOrDefault(mutableMapOf())

    /** Remembers [id] under [key] at [now]; past [REMEMBER_MAX] entries the oldest go. */
    internal fun rememberIn(p: SharedPreferences, key: String, id: String, now: Long) {
        val m = rememberedIn(p, key, now)
        m[id] = now
        val kept = m.entries.sortedWith(DmFsRememberInComparator<Any>()).takeLast(REMEMBER_MAX)
        p.edit().putString(key, buildJsonObject { for (e in kept) put(e.key, e.value) }.toString()).commit()
    }

    /** Names the message key a ratchet header used, so a replay of it reads as a duplicate. */
    fun spentId(sender: String, h: Header): String = hexStr(sha256("$sender|${h.dh}|${h.n}")).take(32)

    /** Whether the rumor [rumorId] was opened here within [REMEMBER_S]. */
    fun wasOpened(ctx: Context, rumorId: String, now: Long = System.currentTimeMillis() / 1000): Boolean =
        synchronized(lock) { runCatching { rumorId in rememberedIn(sec(ctx), "opened", now) }.getOrDefault(false) }


    /**
     * Handles a peer's reset request under the lock. Returns null when the reset is not
     * accepted or anything fails.
     */
    fun onReset(
        ctx: Context,
        peerDm: String,
        failedId: String?,
        now: Long = System.currentTimeMillis() / 1000,
        resetAt: Long = now,
        prekey: NostrEvent? = null,
    ): ResetResult? = synchronized(lock) {
        // Any failure, including reading or parsing stored state, turns into a null result. The
        // lock keeps this from interleaving with other lock holders such as prekey rotation.
        runCatching {
            onResetIn(peers(ctx), sec(ctx), peerDm, failedId, now, resetAt, prekey)
        }.getOrNull()
    }

    internal fun onResetIn(
        pr: SharedPreferences,
        p: SharedPreferences,
        peerDm: String,
        failedId: String?,
        now: Long,
        resetAt: Long,
        prekey: NostrEvent?,
    ): ResetResult? {
        val meta = loadMetaIn(pr, peerDm)
        // A stored reset time of 0 means none has been recorded, so it is passed as null.
        if (!DmFsReset.accept(resetAt, now, meta.resetAt.takeIf { it > 0L })) return null
        val book = loadBookIn(p, peerDm, now)
        val sent = loadSentIn(p, peerDm)
        if (book.sessions.isEmpty() && sent.isEmpty()) {
            // Nothing to rebuild: only record the reset time and adopt the peer's prekey.
            saveMetaIn(pr, peerDm, meta.copy(resetAt = resetAt))
            prekey?.takeIf { it.pubkey == peerDm }?.let { notePrekeyIn(pr, it, now) }
            return ResetResult(emptyList(), 0L, false)
        }
        val held = peerPrekeyFullIn(pr, peerDm, now)
        // The replay floor comes from the held peer prekey's creation time (0 when none is held)
        // and the reset time.
        val floor = staleFloor(held?.createdAt ?: 0L, resetAt)
        // First field keeps its value; then the handling time, the new replay floor and the reset time.
        saveMetaIn(pr, peerDm, meta.copy(meta.component1(), now, floor, resetAt))
        val fresh = prekey?.takeIf { it.pubkey == peerDm }
            ?.let { notePrekeyIn(pr, it, now) }
            ?.let { it.createdAt > floor } ?: false
        val resend = resendSet(sent, failedId, now)
        // Sends that will be resent leave the sent log.
        saveSentIn(p, peerDm, sent.filter { s -> resend.none { it.first == s.first } })
        return ResetResult(resend, floor, fresh)
    }

    fun hasPrekeyNewerThan(
        ctx: Context,
        peerDm: String,
        stale: Long,
        now: Long = System.currentTimeMillis() / 1000,
    ): Boolean = runCatching {
        (peerPrekeyFull(ctx, peerDm, now)?.createdAt ?: 0L) > stale
    }.getOrDefault(false)

    /** Our prekey to send along with a reset; rotates first when the plan asks for a fresh one. */
    fun prekeyForReset(ctx: Context, now: Long = System.currentTimeMillis() / 1000): NostrEvent? {
        // This is checked before taking the lock. When it fails, nothing rotates and null is
        // returned.
        if (!enabled(ctx) || standingDown(ctx, now)) return null
        synchronized(lock) {
            runCatching {
                val mine = loadMine(ctx)
                val plan = DmFsReset.resetPrekeyPlan(mine.firstOrNull()?.at, now)
                if (plan is DmFsReset.PrekeyPlan.Fresh) {
                    val kp = DmRatchet.newKeyPair()
                    // Inserting at index 0 keeps the newest prekey first, which is what the plan
                    // reads through firstOrNull.
                    mine.add(0, MySpk(DmRatchet.hex(kp.sk), kp.pk, plan.at))
                    // Keep at most 32 own prekeys, newest first.
                    while (mine.size > 32) mine.removeAt(mine.size - 1)
                    saveMine(ctx, mine)
                    // The publish state goes back to its defaults whenever the prekey list is
                    // rotated here.
                    savePublishState(ctx, PublishState())
                }
            }
        }
        // This runs even when the plan kept the old key or rotation failed.
        return currentPrekey(ctx, now)
    }

    fun directorySince(ctx: Context, now: Long, switchOn: Boolean = false): Long =
        directorySinceFor(runCatching { peers(ctx).getLong("dirAt", 0L) }.getOrDefault(0L), now, switchOn)

    /** Live relay filters, starting two minutes before [now]. */
    fun liveFilters(now: Long): List<LiveFilter> {
        // For example, now = 1000 gives a since value of 880.
        val since = now - 120L
        return listOf(
            LiveFilter(30078, "#d", "pyblock-dm-prekey", since),
            LiveFilter(5, "#k", "30078", since),
        )
    }

    /** The directory is read again after six hours. */
    fun directoryDue(ctx: Context, now: Long): Boolean =
        now - runCatching { peers(ctx).getLong("dirAt", 0L) }.getOrDefault(0L) >= 21600L

    fun directoryRead(ctx: Context, now: Long) {
        runCatching { peers(ctx).edit().putLong("dirAt", now).apply() }
    }

    /** Comma-separated id list stored under [k]. */
    private fun ids(p: SharedPreferences, k: String): List<String> =
        (p.getString(k, "") ?: "").split(',').filter { it.isNotEmpty() }

    /**
     * Cached plaintext for [id], stored as "at|text". Settled entries expire after seven days,
     * pending ones only by their own expiry.
     */
    internal fun cacheGetIn(p: SharedPreferences, id: String, now: Long): String? {
        val s = p.getString("p:$id", null) ?: return null
        val bar = s.indexOf('|')
        // A value without a bar is malformed and counts as a miss.
        if (bar < 0) return null
        if (id !in ids(p, "pend")) {
            // An unparsable time becomes 0, which is older than seven days for any current epoch
            // time.
            val at = s.substring(0, bar).toLongOrNull() ?: 0L
            if (now - at > 604800L) return null
        }
        if (Ephemeral.expired(p.getLong("px:$id", 0L).takeIf { it > 0L }, now)) return null
        return s.substring(bar + 1)
    }

    internal fun cachePutIn(
        p: SharedPreferences,
        id: String,
        text: String,
        now: Long,
        exp: Long? = null,
        pending: Boolean = true,
    ) {
        val all = ids(p, "pids").toMutableList()
        val pend = ids(p, "pend").toMutableSet()
        val e = p.edit().putString("p:$id", "$now|$text")
        if (exp != null) e.putLong("px:$id", exp) else e.remove("px:$id")
        all.remove(id)
        // Moving the id to the end keeps "pids" in oldest-first order of the last put.
        all.add(id)
        if (pending) pend.add(id) else pend.remove(id)
        // With 502 settled ids and a max of 500, the two oldest settled ids are evicted.
        val evicted = cacheEvict(all, pend, 500)
        for (x in evicted) {
            e.remove("p:$x")
            e.remove("px:$x")
            e.remove("pm:$x")
        }
        e.putString("pids", all.filter { it !in evicted }.joinToString(","))
            .putString("pend", pend.joinToString(","))
            .commit()
    }

    /** Oldest settled ids beyond [max]; pending ids are never evicted. */
    fun cacheEvict(all: List<String>, pending: Set<String>, max: Int): Set<String> {
        val settled = all.filter { it !in pending }
        return if (settled.size <= max) emptySet() else settled.take(settled.size - max).toSet()
    }

    /** Marks [done] as no longer pending and drops their pending metadata. */
    internal fun settleIn(p: SharedPreferences, done: Collection<String>) {
        val pend = ids(p, "pend").toMutableSet()
        val metas = done.filter { p.contains("pm:$it") }
        // This skips the write when no id was pending and no metadata exists.
        if (!pend.removeAll(done.toSet()) && metas.isEmpty()) return
        val e = p.edit().putString("pend", pend.joinToString(","))
        for (x in metas) e.remove("pm:$x")
        e.commit()
    }

    /** Stores sender, time, kind and tags of a pending message; "dr" and "drh" tags are left out. */
    internal fun pendingMetaPutIn(
        p: SharedPreferences,
        id: String,
        sender: String,
        at: Long,
        kind: Int,
        tags: List<List<String>>,
    ) {
        // Empty tags are dropped before it[0] is read.
        val kept = tags.filter { it.isNotEmpty() && it[0] != "dr" && it[0] != "drh" }
        val obj = buildJsonObject {
            put("s", sender)
            put("at", at)
            put("k", kind)
            put("t", buildJsonArray {
                for (t in kept) add(buildJsonArray { for (v in t) add(JsonPrimitive(v)) })
            })
        }
        p.edit().putString("pm:$id", obj.toString()).commit()
    }

    private const val PENDK_PREF = "pids"
    private const val PEND_PREF = "pend"
    /**
     * Times are epoch seconds: 604800, so an entry 604801 seconds old is due unless pending.
     */
    private const val WEEK = 7L * 24 * 3600
    private const val UNOPEN_PREF = "pf"

    internal fun pendingInboxIn(p: SharedPreferences, now: Long): List<PendingRumor> =
        ids(p, PEND_PREF).mapNotNull { id ->
            val k = cacheGetIn(p, id, now) ?: return@mapNotNull null
            val blob = p.getString("pm:$id", null) ?: return@mapNotNull null
            // A missing field throws inside runCatching, so a bad blob drops only its own id.
            runCatching {
                val o = json.parseToJsonElement(blob).jsonObject
                PendingRumor(
                    id,
                    o["s"]!!.jsonPrimitive.content,
                    o["at"]!!.jsonPrimitive.long,
                    o["k"]!!.jsonPrimitive.int,
                    o["t"]?.jsonArray?.map { t -> t.jsonArray.map { it.jsonPrimitive.content } }
                        ?: emptyList(),
                    k,
                )
            }.getOrNull()
        }.sortedBy { it.at }

    fun pendingInbox(
        ctx: Context,
        now: Long = System.currentTimeMillis() / 1000,
    ): List<PendingRumor> = synchronized(lock) {
        runCatching { pendingInboxIn(sec(ctx), now) }.getOrDefault(emptyList())
    }

    private const val UNOPEN_CAP = 200
    internal fun unopenedIn(
        p: SharedPreferences,
        now: Long? = null,
    ): Map<String, Pair<String, Long>> =
        unopenedRaw(p).filterValues { now == null || !Ephemeral.expired(it.third, now) }
            .mapValues { it.value.first to it.value.second }

    private fun unopenedRaw(p: SharedPreferences): Map<String, Triple<String, Long, Long?>> =
        p.getString(UNOPEN_PREF, null)?.let { s ->
            runCatching {
                json.parseToJsonElement(s).jsonObject.mapValues { (_, v) ->
                    val parts = v.jsonPrimitive.content.split('|')
                    // One malformed entry makes the whole map read as empty, and the next write
                    // then replaces the stored map.
                    Triple(
                        parts[0],
                        parts[1].toLong(),
                        parts.getOrNull(2)?.toLongOrNull()?.takeIf { it > 0L },
                    )
                }
            }.getOrNull()
        } ?: emptyMap()

    private fun unopenedWrite(p: SharedPreferences, m: Map<String, Triple<String, Long, Long?>>) {
        p.edit().putString(UNOPEN_PREF, buildJsonObject {
            m.forEach { (k, v) -> put(k, "${v.first}|${v.second}|${v.third ?: 0}") }
        }.toString()).commit()
    }

    internal fun unopenedPutIn(
        p: SharedPreferences,
        id: String,
        sender: String,
        at: Long,
        exp: Long? = null,
    ) =
        unopenedWrite(p, (unopenedRaw(p) + (id to Triple(sender, at, exp))).entries.toList()
            .takeLast(UNOPEN_CAP).associate { it.key to it.value })

    internal fun unopenedClearIn(p: SharedPreferences, ids: Collection<String>) =
        unopenedWrite(p, unopenedRaw(p).filterKeys { it !in ids })

    fun unopened(
        ctx: Context,
        now: Long = System.currentTimeMillis() / 1000,
    ): Map<String, Pair<String, Long>> = synchronized(lock) {
        runCatching {
            val p = sec(ctx)
            val raw = unopenedRaw(p)
            // Expired entries are removed from storage here, not only from the returned map.
            val dead = raw.filterValues { Ephemeral.expired(it.third, now) }
            if (dead.isNotEmpty()) unopenedWrite(p, raw - dead.keys)
            unopenedIn(p, now)
        }
        .getOrDefault(emptyMap())
    }

    fun clearUnopened(ctx: Context, ids: Collection<String>): Result<Unit> =
        synchronized(lock) { runCatching { unopenedClearIn(sec(ctx), ids) } }

    fun toRecover(inbox: List<PendingRumor>, held: (String) -> Boolean) =
        inbox.filterNot { held(it.id) }

    fun settle(ctx: Context, done: Collection<String>): Result<Unit> =
        synchronized(lock) { runCatching { settleIn(sec(ctx), done) } }

    fun pendingIds(ctx: Context): Set<String> =
        synchronized(lock) {
            runCatching { ids(sec(ctx), PEND_PREF).toSet() }.getOrDefault(emptySet())
        }

    // An entry is due when forgotten, older than a week and not pending, or expired.
    fun cacheDue(
        entries: Map<String, Pair<Long, Long?>>,
        forget: Set<String>,
        now: Long,
        pending: Set<String> = emptySet(),
    ): Set<String> = entries
        .filterNot { (id, v) ->
            id !in forget &&
                (id in pending || now - v.first <= WEEK) &&
                !Ephemeral.expired(v.second, now)
        }
        .keys

    internal fun sweepIn(p: SharedPreferences, forget: Collection<String>, now: Long): Int {
        val list = ids(p, PENDK_PREF)
        val pend = ids(p, PEND_PREF).toSet()
        val entries = list.associateWith { id ->
            val at = p.getString("p:$id", null)?.substringBefore('|', "")?.toLongOrNull() ?: 0L
            at to (p.getLong("px:$id", 0L).takeIf { it > 0L })
        }
        val gone = cacheDue(entries, forget.toSet(), now, pend)
        val strays = p.all.keys.filter { k ->
            (k.startsWith("p:") || k.startsWith("px:")) && k.substringAfter(':') !in list
        } + p.all.keys.filter { k -> k.startsWith("pm:") && k.substringAfter(':') !in pend }
        // Nothing to remove means no write at all.
        if (gone.isEmpty() && strays.isEmpty()) return 0
        p.edit().apply {
            gone.forEach {
                remove("p:$it")
                remove("px:$it")
                remove("pm:$it")
            }
            strays.forEach { remove(it) }
            putString(PENDK_PREF, list.filterNot(gone::contains).joinToString(","))
            putString(PEND_PREF, pend.filterNot(gone::contains).joinToString(","))
        }.commit()
        return gone.size + strays.size
    }


    /** Sweeps the plaintext cache; yields 0 when the sweep fails. */
    fun sweepPlaintext(ctx: Context, forget: Collection<String>, now: Long): Int = synchronized(lock) {
        // Any exception in the sweep is swallowed and reported as 0 swept.
        runCatching { sweepIn(sec(ctx), forget, now) }.getOrDefault(0)
    }

    private fun cacheGet(ctx: Context, id: String, now: Long): String? = cacheGetIn(sec(ctx), id, now)

    fun seal(ctx: Context, peerDm: String, plaintext: String, now: Long = System.currentTimeMillis() / 1000): Pair<String, List<List<String>>>? = synchronized(lock) {
        runCatching {
            if (!DmFs.enabled(ctx)) return null
            // While standing down, nothing is sealed forward-secret.
            if (DmFs.standingDown(ctx, now)) return null
            val me = DmRatchet.keyPair(Nostr.secretKey(ctx))
            val book = loadBook(ctx, peerDm, now)
            val pre = peerPrekeyFull(ctx, peerDm, now)
            val meta = DmFs.loadMeta(ctx, peerDm)
            // The plan depends only on the first session, which is the one used last.
            val plan = sendPlan(book.sessions.firstOrNull(), pre, meta, now)
            // A new session replaces one the peer had already answered: flag the peer as
            // rekeyed, to be picked up by [takeRekeyed].
            if (replacesAnswered(book.sessions, plan, meta)) {
                // A failed flag write is ignored so that sealing still goes ahead.
                runCatching { DmFs.peers(ctx).edit().putBoolean("rk.$peerDm", true).apply() }
            }
            val session = when (plan) {
                DmFs.SendPlan.PLAIN -> return null
                DmFs.SendPlan.USE -> book.sessions.first()
                // If sendPlan picks NEW_SESSION with no prekey, pre!! throws and runCatching turns
                // that into null. The new session starts strictly after meta.deadAt: with now=100
                // and deadAt=150 it starts at 151.
                DmFs.SendPlan.NEW_SESSION -> initiate(
                    me, peerDm, pre!!.spk, max(now, meta.deadAt + 1),
                ).also { book.sessions.add(0, it) }
            }
            // The book is saved only after encryptOn and the at stamp, so both persist together.
            val (header, text) = encryptOn(session, plaintext)
            session.at = now
            DmFs.saveBook(ctx, peerDm, book, now)
            DmFs.markHadFs(ctx, peerDm)
            text to rumorTags(header)
        }.getOrNull()
    }

    /**
     * Seals on the current session only. Returns null when there is no session or when
     * [sendPlan] would not use the current one.
     */
    fun sealOnSession(ctx: Context, peerDm: String, plaintext: String, now: Long = System.currentTimeMillis() / 1000): Pair<String, List<List<String>>>? = synchronized(lock) {
        runCatching {
            if (!DmFs.enabled(ctx)) return null
            if (DmFs.standingDown(ctx, now)) return null
            val book = loadBook(ctx, peerDm, now)
            val session = book.sessions.firstOrNull() ?: return null
            // Unlike seal, this never opens a new session or sets the rekeyed flag.
            if (sendPlan(session, peerPrekeyFull(ctx, peerDm, now),
                    DmFs.loadMeta(ctx, peerDm), now) != DmFs.SendPlan.USE) return null
            val (header, text) = encryptOn(session, plaintext)
            session.at = now
            DmFs.saveBook(ctx, peerDm, book, now)
            text to rumorTags(header)
        }.getOrNull()
    }

    /**
     * True when [plan] opens a new session while the current one is not working and some
     * stored session has already received from the peer.
     */
    fun replacesAnswered(sessions: List<Session>, plan: SendPlan, meta: PeerMeta = PeerMeta()): Boolean =
        plan == SendPlan.NEW_SESSION && !working(sessions.firstOrNull(), meta) && sessions.any { it.rxAt > 0L }

    /** Reads and clears the rekeyed flag set by [seal]. */
    fun takeRekeyed(ctx: Context, peerDm: String): Boolean = synchronized(lock) {
        runCatching {
            val preferences = peers(ctx)
            // Reading clears the flag, so each flag yields true only once.
            if (!preferences.getBoolean("rk.$peerDm", false)) return false
            preferences.edit().remove("rk.$peerDm").apply()
            true
        }.getOrDefault(false)
    }

    fun open(ctx: Context, rumorId: String, sender: String, tags: List<List<String>>, payload: String,
             now: Long = System.currentTimeMillis() / 1000, rumorAt: Long? = null, kind: Int = 14,
             source: String = "chat", wrapId: String? = null): String? {
        // Only the open itself is locked. markHadFs and DmFsDiag run after the lock is released.
        val result = synchronized(lock) {
            runCatching {
                val me = DmRatchet.keyPair(Nostr.secretKey(ctx))
                val p = sec(ctx)
                openIn(p, me, { mySpkSecret(ctx, it) }, rumorId, sender, tags, payload, now, rumorAt, kind)
            }.getOrElse { OpenResult(null, "failed:error-" + it.javaClass.simpleName) }
        }
        // A duplicate does not mark the peer again.
        if (result.text != null && !result.outcome.startsWith("duplicate")) {
            markHadFs(ctx, sender)
        }
        // Remember what could not be opened, except for the chat views and backup.
        if (result.text == null && !result.outcome.startsWith("duplicate")
            && source != "chat" && source != "chat-page" && source != "backup") {
            synchronized(lock) {
                runCatching {
                    // The time of the rumor falls back to now when rumorAt is absent.
                    unopenedPutIn(sec(ctx), rumorId, sender, rumorAt ?: now, Ephemeral.expirationOf(tags))
                }
            }
        }
        DmFsDiag.rx(source, wrapId, rumorId, sender, headerOf(tags), result.outcome)
        return result.text
    }

    /**
     * Opens a rumor from [sender] with the peer's stored sessions and reports, besides the text,
     * how it was opened or why it was not.
     */
    internal fun openIn(p: SharedPreferences, me: DmRatchet.KeyPair, spkSecret: (String) -> ByteArray?,
                        rumorId: String, sender: String, tags: List<List<String>>, payload: String, now: Long,
                        rumorAt: Long?,
                        kind: Int = 14,
                        nextDhs: () -> DmRatchet.KeyPair = DmRatchet::newKeyPair): OpenResult {
        // A cached id is answered before its header is parsed, so a replay never touches the
        // sessions.
        cacheGetIn(p, rumorId, now)?.let { return OpenResult(it, "duplicate") }
        val header = headerOf(tags) ?: return OpenResult(null, "failed:header")
        val book = loadBookIn(p, sender, now)
        // An id that was opened before but is no longer cached yields
        // "failed:opened-before-text-gone".
        val wasOpenedBefore = rumorId in rememberedIn(p, "opened", now)
        // Whether a stored skipped message key matches this header.
        val hintKey = "${header.dh}:${header.n}"
        // This is checked before openWith, which receives the live list of sessions and can change
        // them.
        val fromStoredSkip = book.sessions.any { hintKey in it.st.skipped }
        // A session missing from this snapshot was created by openWith, which gives
        // "opened:new-session".
        val before = book.sessions.toList()
        val opened = openWith(book.sessions, sender, header, payload, me, spkSecret, now, nextDhs,
            book.eks.toSet(), rumorAt, minInitialAt(book.sessions), wasOpenedBefore)
            ?: return OpenResult(null,
                if (wasOpenedBefore) "failed:opened-before-text-gone"
                else if (spentId(sender, header) in rememberedIn(p, "spent", now)) "duplicate:spent-key"
                else if (book.sessions.isEmpty()) "failed:no-session" else "failed:no-key")
        val session = opened.second
        pendingMetaPutIn(p, rumorId, sender, rumorAt ?: now, kind, tags)
        cachePutIn(p, rumorId, opened.first, now, Ephemeral.expirationOf(tags), true)
        // The match is by identity, not by equality.
        val idx = before.indexOfFirst { it === session }
        book.sessions.remove(session)
        book.sessions.add(0, session)
        saveBookIn(p, sender, book, now)
        // Failures here are ignored because the text is already cached and the book is saved.
        runCatching { rememberIn(p, "opened", rumorId, now) }
        runCatching { rememberIn(p, "spent", spentId(sender, header), now) }
        return OpenResult(opened.first,
            if (idx < 0) "opened:new-session" else if (fromStoredSkip) "opened:skipped-key" else "opened:chain")
    }

    /** Loads and saves again every stored peer book (keys prefixed `s:`). */
    fun expireOld(ctx: Context, now: Long = System.currentTimeMillis() / 1000): Result<Unit> = synchronized(lock) {
        runCatching {
            // The first peer that fails stops the pass, and its exception is carried in the
            // Result.
            sec(ctx).all.keys.filter { it.startsWith("s:") }.forEach { f ->
                val peer = f.removePrefix("s:")
                val book = loadBook(ctx, peer, now)
                saveBook(ctx, peer, book, now)
            }
        }
    }



    // ---- Namespace map --------------------------------------------------------

    /** Clears the secret store (synchronously, failures ignored) and the peer store. */
    fun wipe(ctx: Context) {
        synchronized(lock) {
            // Only the secret-store clear has its failure swallowed. The peer store is cleared
            // with apply, which writes asynchronously, and a failure there propagates.
            runCatching { sec(ctx).edit().clear().commit() }
            peers(ctx).edit().clear().apply()
        }
    }

    /** Removes the session, prekey and pending entries, the peers' `pev.` entries,
     *  the publish state and the `sd` flag. */
    fun debugForget(ctx: Context): Result<Boolean> = synchronized(lock) {
        runCatching {
            val prefs = sec(ctx)
            val e = prefs.edit()
            prefs.all.keys.filter {
                it.startsWith("s:") || it.startsWith("p:") || it.startsWith("px:") ||
                    it.startsWith("pm:") || it == "pf" || it == "mine" ||
                    it == "pids" || it == "pend"
            }.forEach(e::remove)
            e.commit()
            val peerPrefs = peers(ctx)
            val nip17Ekap = peerPrefs.edit()
            peerPrefs.all.keys.filter { it.startsWith("pev.") }.forEach(nip17Ekap::remove)
            nip17Ekap.commit()
            savePublishState(ctx, PublishState())
            // The Result carries only this last commit's Boolean. Earlier commit results are
            // dropped, and a failure partway leaves the earlier stores already changed.
            flagPrefs(ctx).edit().remove("sd").commit()
        }
    }

    /**
     * Lower time bound for the directory query: 8 days before [last] when it is
     * set and the switch is off, otherwise the last 31 days before [now].
     */
    fun directorySinceFor(last: Long, now: Long, switchOn: Boolean): Long =
        if (!switchOn && last > 0L) last - 691_200L else now - 2_678_400L

    // ---- The Book (snapshot + decrypt input) ----------------------------------


    // ---- Encodings ------------------------------------------------------------

    /** A ratchet message header; the X3DH inputs are present only on a message
     *  that opens a session. */
    data class Header(val dh: String, val pn: Int, val n: Int,
                      val ik: String? = null, val ek: String? = null, val spk: String? = null) {
        /**
         * The session-opening inputs are dropped, because the ratchet header holds only dh, pn and
         * n.
         */
        val ratchet: DmRatchet.Header get() = DmRatchet.Header(dh, pn, n)
        val initial: Boolean get() = ik != null && ek != null && spk != null

        fun encode(): String = buildJsonObject {
            put("dh", dh); put("pn", pn); put("n", n)
            // Absent inputs are left out of the JSON rather than written as null, so decode counts
            // zero of them and the header is not treated as initial.
            ik?.let { put("ik", it) }; ek?.let { put("ek", it) }; spk?.let { put("spk", it) }
        }.toString()

        companion object {
            /** Null unless every populated field is hex64, the counters are
             *  non-negative and the three X3DH inputs are all set or all absent. */
            fun decode(s: String): Header? = runCatching {
                val o = json.parseToJsonElement(s).jsonObject
                fun str(k: String): String? = o[k]?.jsonPrimitive?.content
                // A missing dh, pn or n, or a non-integer counter, throws here, and runCatching
                // turns that into a null result.
                Header(str("dh")!!.lowercase(), o["pn"]!!.jsonPrimitive.int,
                    o["n"]!!.jsonPrimitive.int,
                    str("ik")?.lowercase(), str("ek")?.lowercase(), str("spk")?.lowercase())
                    .takeIf {
                        // Header fields are lowercased before this check, so uppercase hex is
                        // accepted and kept in lowercase. The count rule rejects a header with
                        // only one or two of the three session-opening inputs.
                        hex64(it.dh) && it.pn >= 0 && it.n >= 0 &&
                            listOfNotNull(it.ik, it.ek, it.spk).all(::hex64) &&
                            listOf(it.ik, it.ek, it.spk).count { f -> f != null } in setOf(0, 3)
                    }
            }.getOrNull()
        }
    }

    /** A relay filter on one tag value of one event kind. */
    data class LiveFilter(val kind: Int, val tag: String, val value: String,
                          val since: Long, val limit: Int = 200)

    /** An own signed prekey: secret, public key and creation time. */
    private data class MySpk(val sk: String, val pk: String, val at: Long)


    // --- data types ----------------------------------------------------------------------------

    /** The outcome of opening a message, with its text when there is one. */
    data class OpenResult(val text: String?, val outcome: String)

    /** Ratchet state for one peer. */
    class Session(
        val st: DmRatchet.State,
        var x3dh: Triple<String, String, String>?,
        var answered: Boolean,
        var at: Long,
        val ek0: String? = null,
        val peerSpk: String? = x3dh?.third,                   // defaults to the third element of the X3DH triple
        var rxAt: Long = if (answered) at else 0L,            // defaults to `at` once the session is answered
        val born: Long = 0L,
        val ska: MutableMap<String, Long> = mutableMapOf(),
    )

    /** A pending rumor with its sender, timestamp, kind, tags and text. */
    data class PendingRumor(
        val id: String,
        val sender: String,
        val at: Long,
        val kind: Int,
        val tags: List<List<String>>,
        val text: String,
    )

    /** A prekey with its owner, creation time and expiry. */
    data class Prekey(
        val owner: String, val spk: String,
        val createdAt: Long, val expiresAt: Long,
    )

    /** Per-peer timestamps. */
    data class PeerMeta(
        val deletedAt: Long = 0,
        val deadAt: Long = 0,
        val staleAt: Long = 0,
        val resetAt: Long = 0,
    )

    /** The last accepted publish and the retry state after rejections. */
    data class PublishState(
        val okId: String? = null,
        val okAt: Long = 0L,
        val failures: Int = 0,
        val nextAt: Long = 0L,
    )

    /** Decides when an event is (re)published and backs off after rejections. */
    object Publisher {
        const val DAY = 24 * 3600L

        /**
         * Publishes when the event differs from the last accepted one or that acceptance is at
         * least a day old, but never before nextAt.
         */
        fun shouldPublish(st: PublishState, evId: String, now: Long): Boolean =
            ((st.okId != evId) || (now - st.okAt >= DAY)) && now >= st.nextAt

        /**
         * Builds a fresh state, so failures and nextAt both return to zero.
         */
        fun onOk(st: PublishState, evId: String, now: Long): PublishState =
            PublishState(okId = evId, okAt = now)

        fun onRejected(st: PublishState, now: Long): PublishState {
            val f = st.failures + 1
            // Clearing okId makes the same event eligible again once nextAt passes. Delays run 60,
            // 120, 240 seconds and so on, reaching the 3600-second cap from the seventh failure
            // on.
            return st.copy(okId = null, failures = f, nextAt = now + backoff(f))
        }

        /**
         * Allows an immediate republish but keeps the failure count, so a later rejection still
         * backs off from it.
         */
        fun onMissing(st: PublishState): PublishState = st.copy(okId = null, nextAt = 0)

        /** First retry after a minute, doubling up to an hour. */
        fun backoff(failures: Int): Long =
            minOf(3600L, 60L shl (failures - 1).coerceIn(0, 6))
    }

    /** Messages to resend, the stale value, and whether to publish a fresh prekey. */
    data class ResetResult(val resend: List<Pair<String, Long>>, val stale: Long, val freshPrekey: Boolean)

    /** Outbound send routing decision. */
    enum class SendPlan { USE, NEW_SESSION, PLAIN }

}
