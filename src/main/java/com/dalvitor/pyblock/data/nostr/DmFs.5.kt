package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.crypto.DmRatchet

object DmFs {
    private val lock = Any()

    enum class SendPlan { USE, NEW_SESSION, PLAIN }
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

}
