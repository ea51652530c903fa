package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.crypto.DmRatchet
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DmFs {
    private val lock = Any()

    /** Ratchet sessions and ephemeral keys held for one peer. */
    class Book(
        val sessions: List<Session>,
        val eks: List<String>,
        var lin: String? = null,
    )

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
}
