package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences

import com.dalvitor.pyblock.data.crypto.DmRatchet

import kotlin.math.max

/**
 * Forward-secret DM sessions built on [DmRatchet], persisted per peer in the app's preferences.
 */
object DmFs {
    /**
     * Every read and write of the DM preferences in this object runs under this lock, so a load,
     * change and save of a peer's book cannot interleave with another.
     */
    private val lock = Any()
    /**
     * What is persisted per peer: its sessions (the one used last comes first), the [eks] list
     * and an optional [lin] value.
     */
    class Book(val sessions: MutableList<Session>,
               val eks: MutableList<String>,
               var lin: String? = null)

    /** How the next message to a peer is sent. */
    enum class SendPlan {
        USE,
        NEW_SESSION,
        PLAIN,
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
    internal fun openIn(p: SharedPreferences, me: DmRatchet.KeyPair, spkSecret: (String) -> ByteArray,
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
}
