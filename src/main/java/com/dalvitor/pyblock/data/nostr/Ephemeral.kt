package com.dalvitor.pyblock.data.nostr

import android.content.Context
import com.dalvitor.pyblock.data.store.SecurePrefs

/**
 * Disappearing messages. The per-peer default timer is set by a visible marker
 * message; outgoing rumors carry an `expiration` tag, and messages get a local
 * `expiresAt` derived from the tag or the current timer.
 */
object Ephemeral {
    /** Prefix of the machine line of every timer marker. */
    const val PREFIX = "pyblock:ttl?s="

    /** Off, 1 hour, 1 day, 1 week. */
    val CHOICES = listOf(0L, 3600L, 86_400L, 604_800L)

    /** Fallback line shown by a client that knows nothing about this feature.
     *  Always in English regardless of locale. */
    fun fallbackLine(ttl: Long): String = if (ttl == 0L)
        "Disappearing messages off"
    else
        "Disappearing messages: ${englishLabel(ttl)} (update PyBL\u00D8CK to apply)"

    /**
     * 0 is handled in fallbackLine, so "off" is reached only for values outside CHOICES.
     */
    private fun englishLabel(ttl: Long): String = when (ttl) {
        3600L -> "1 hour"
        86_400L -> "1 day"
        604_800L -> "1 week"
        else -> "off"
    }

    /** The full marker message content: visible fallback line + machine line. */
    fun marker(ttl: Long): String = "${fallbackLine(ttl)}\n$PREFIX$ttl"

    /**
     * A marker message's timer value, or null. Parsed from the last line only,
     * and only a value in [CHOICES] is accepted.
     */
    fun parse(text: String): Long? {
        // Text starting with a word joiner never arms a timer.
        if (text.startsWith("\u2060")) return null
        // Trimming first keeps a trailing newline from making the last line empty.
        val last = text.trim().lines().lastOrNull()?.trim() ?: return null
        if (!last.startsWith(PREFIX)) return null
        // "pyblock:ttl?s=3600" gives 3600, while "s=60" parses but is rejected as not in CHOICES.
        val v = last.removePrefix(PREFIX).toLongOrNull() ?: return null
        return if (v in CHOICES) v else null
    }

    // ── expiration tag on a rumor ────────────────────────────────────────────────

    /** The `expiration` tag to add to an outgoing rumor's tags. */
    fun expirationTag(exp: Long): List<String> = listOf("expiration", exp.toString())

    /**
     * The expiration read from the first `expiration` tag, in unix seconds;
     * a missing, unparsable or non-positive value is no expiration.
     */
    fun expirationOf(tags: List<List<String>>): Long? {
        val v = tags.firstOrNull { it.size >= 2 && it[0] == "expiration" }
            ?.get(1)?.toLongOrNull() ?: return null
        return v.takeIf { it > 0 }
    }

    // ── wrap-level expiration ────────────────────────────────────────────────────

    /**
     * Round a wrap expiration up to the next full hour and add [jitter],
     * clamped to `[0, 3599]`, so the wrap never expires before [exp].
     */
    fun wrapExpiration(exp: Long, jitter: Int): Long {
        val hour = 3600L
        // Example: exp 7201 with jitter 100 rounds up to 10800 and gives 10900. An exp already on
        // the hour, such as 7200, stays 7200 plus jitter.
        return ((exp + hour - 1) / hour) * hour + jitter.coerceIn(0, (hour - 1).toInt())
    }

    // ── effective expiration ─────────────────────────────────────────────────────

    /**
     * The earlier of the tag's expiration and `at + ttl` (when a timer is set);
     * null when neither applies.
     */
    fun effective(tag: Long?, ttl: Long, at: Long): Long? {
        val timer = if (ttl > 0) at + ttl else null
        // Example: tag 500 with at 100 and ttl 3600 gives min(500, 3700) = 500. With ttl 0 and no
        // tag, the result is null.
        return listOfNotNull(tag, timer).minOrNull()
    }

    /** Whether a message with expiry [exp] has expired at [now]; expiry is inclusive. */
    fun expired(exp: Long?, now: Long): Boolean = exp != null && now >= exp

    /**
     * Stamp timer context onto messages. In `createdAt` order, a marker sets
     * the timer for the messages after it until the next marker; a message
     * without its own expiry then expires at `createdAt + ttl`. Markers sort
     * before other messages of the same second, and the output keeps the
     * input's order.
     */
    fun withTimerLines(list: List<DMMessage>): List<DMMessage> {
        // No marker at all: nothing changes, so return the same list.
        if (list.none { parse(it.text) != null }) return list
        val out = list.toMutableList()
        val isMarker = out.map { parse(it.text) != null }
        var ttl = 0L
        // Indices are sorted by createdAt, then markers before messages, then original index. A
        // marker and a message at the same second therefore arm the timer for that message.
        // Results are written back to out[i], which keeps the input order.
        for (i in out.indices.sortedWith(
            compareBy({ out[it].createdAt }, { if (isMarker[it]) 0 else 1 }, { it }),
        )) {
            val msg = out[i]
            val marker = parse(msg.text)
            if (marker != null) {
                ttl = marker
                continue
            }
            // Messages already carrying an expiry, and fs-reset lines, keep theirs.
            if (ttl > 0L && msg.expiresAt == null && !msg.id.startsWith("dmfs-")) {
                out[i] = msg.copy(expiresAt = msg.createdAt + ttl)
            }
        }
        return out
    }

    // ── per-peer local state ─────────────────────────────────────────────────────

    private fun prefs(ctx: Context) =
        SecurePrefs.open(ctx, "pyblock_dm_ttl_enc", "pyblock_dm_ttl")

    // Stored as "ttl:appliedAt"; a missing or unreadable part reads as 0.
    private fun read(ctx: Context, peer: String): Pair<Long, Long> = runCatching {
        // Peer keys are lowercased here and in apply, so case differences share one entry.
        prefs(ctx).getString(peer.lowercase(), null)?.let { raw ->
            val c = raw.split(":")
            (c.getOrNull(0)?.toLongOrNull() ?: 0L) to (c.getOrNull(1)?.toLongOrNull() ?: 0L)
        } ?: (0L to 0L)
    }.getOrDefault(0L to 0L)

    /** The peer's current default timer (0 = off) for newly sent messages. */
    fun ttl(ctx: Context, peer: String): Long = read(ctx, peer).first.takeIf { it in CHOICES } ?: 0L

    /**
     * Record `ttl` as the peer's default — but only if [at] is not older than
     * what's already recorded, so an older marker never overrides a newer one.
     * Returns false when the value is rejected.
     */
    fun apply(ctx: Context, peer: String, ttl: Long, at: Long): Boolean {
        if (ttl !in CHOICES) return false
        // A tie on at is accepted, so the later call wins. An unreadable record reads appliedAt as
        // 0, so any at of 0 or more passes.
        if (at < read(ctx, peer).second) return false
        runCatching {
            // A failed write is swallowed, and true is still returned.
            prefs(ctx).edit().putString(peer.lowercase(), "$ttl:$at").apply()
        }
        return true
    }

    // ── due-delete of own-sent kind 4 ────────────────────────────────────────────
    //
    // Own-sent timed kind-4 messages are recorded by id with their expiry, so
    // they can be deleted once due.
    private fun delPrefs(ctx: Context) =
        SecurePrefs.open(ctx, "pyblock_dm_ttl_del_enc", "pyblock_dm_ttl_del")

    /** Record an own-sent timed kind-4 by id with its expiry [exp]. */
    fun rememberOwnKind4(ctx: Context, id: String, exp: Long) {
        runCatching { delPrefs(ctx).edit().putLong(id, exp).apply() }
    }

    /**
     * Remove every recorded own-sent kind-4 whose expiry has arrived and
     * return their ids for the caller to delete.
     */
    fun takeDueOwnKind4(ctx: Context, now: Long): List<String> = runCatching {
        val p = delPrefs(ctx)
        // A value that is not a Long is never taken or removed. The due test is inclusive,
        // matching expired().
        val due = p.all.mapNotNull { (id, v) -> (v as? Long)?.takeIf { now >= it }?.let { id } }
        if (due.isNotEmpty()) {
            // Remove all due entries in one edit.
            val ed = p.edit()
            due.forEach { ed.remove(it) }
            ed.apply()
        }
        due
    }.getOrDefault(emptyList())
}
