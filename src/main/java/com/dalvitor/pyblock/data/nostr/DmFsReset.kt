/*
 * Pure helpers that decide when a dmfs reset handshake is asked for, accepted and shown after a
 * message fails to open. leftKeyAsk gift-wraps the reset content with tags holding the failed
 * rumor id and, through tags, an optional prekey tag. The receiver reads these back with failedId
 * and prekeyFrom and checks timing with accept and mayHandle. receivedTimes, resentMeanwhile and
 * pickDeferred choose which failure to ask about, while allow and askDelay pace the asks. No state
 * is kept here, so callers must pass in the last timestamps themselves.
 */
package com.dalvitor.pyblock.data.nostr

object DmFsReset {

    /**
     * isReset matches CONTENT after trimming, while isAnyLine needs an exact match on the line
     * constants; isControl catches all of them by their shared prefix.
     */
    const val CONTENT = "pyblock:dmfs?reset=1"
    const val LINE = "pyblock:dmfs?unopened=1"
    const val STATIC_LINE = "pyblock:dmfs?static=1"
    const val STATIC_OFF_LINE = "pyblock:dmfs?static=off"
    const val OTHER_LINE = "pyblock:dmfs?other=1"
    const val REKEY_LINE = "pyblock:dmfs?rekey=1"

    /** Timestamp for a fresh prekey: now, but always after the newest one. */
    fun resetPrekeyAt(newest: Long?, now: Long): Long = maxOf(now, (newest ?: 0L) + 1L)

    /** Reuse the newest prekey if it is only slightly in the future or recent
     *  enough; otherwise publish a fresh one stamped [now]. */
    fun resetPrekeyPlan(newest: Long?, now: Long): PrekeyPlan = when {
        // Example: newest=1900 and now=1000 give a gap of 900, which is within FUTURE_SLACK_S, so
        // 1900 is reused; newest=2000 gives 1000 and a fresh prekey at now.
        newest != null && newest > now ->
            if (newest - now <= FUTURE_SLACK_S) PrekeyPlan.Reuse(newest) else PrekeyPlan.Fresh(now)
        // A past prekey younger than ROTATE_GAP_S is kept: newest=1000 and now=1500 give
        // Reuse(1000), but now=1600 gives a gap of 600, which is not below 600, so Fresh(1600); a
        // null newest always ends up Fresh.
        newest != null && now - newest < ROTATE_GAP_S -> PrekeyPlan.Reuse(newest)
        else -> PrekeyPlan.Fresh(now)
    }

    /** Whether the list holds any real message, i.e. one that is neither a
     *  dmfs line nor a dmfs control text. */
    fun hasHistory(list: List<DMMessage>): Boolean =
        list.any { !it.id.startsWith("dmfs-") && !it.text.startsWith("pyblock:dmfs?") }

    fun isReset(text: String): Boolean = text.trim() == CONTENT

    fun isLine(text: String): Boolean = text == LINE

    fun isAnyLine(text: String): Boolean =
        text == LINE || text == STATIC_LINE || text == STATIC_OFF_LINE ||
            text == OTHER_LINE || text == REKEY_LINE

    fun isControl(text: String): Boolean = text.trim().startsWith("pyblock:dmfs?")

    /** Id of the line shown for the failed rumor [failedRumorId]. */
    fun lineId(failedRumorId: String): String = "dmfs-unopened-$failedRumorId"

    /** The line's position in time: that of the lost message, but never in the
     *  future. */
    fun lineAt(failedAt: Long, now: Long): Long = minOf(failedAt, now)

    /** A failure is worth a note if any of the three conditions holds. */
    fun answersFailure(ratchet: Boolean, history: Boolean, contact: Boolean): Boolean =
        ratchet || history || contact

    /** Only a failure no older than [MAX_AGE_S] is worth asking about. */
    fun worthAsking(rumorAt: Long, now: Long): Boolean = now - rumorAt <= MAX_AGE_S

    /** Whether a message with the failed one's timestamp has been received. */
    fun resentMeanwhile(failedAt: Long, received: List<Long>): Boolean =
        received.contains(failedAt)

    /** Of the failures we never opened and that were not resent meanwhile,
     *  the oldest one. */
    fun pickDeferred(
        failed: List<Pair<String, Long>>,
        received: List<Long>,
        opened: (String) -> Boolean,
    ): Pair<String, Long>? =
        failed.filter { (sub, at) -> !opened(sub) && !resentMeanwhile(at, received) }
            .minByOrNull { it.second }

    /** The slot an ask is keyed by: the bare peer, or the peer together with the
     *  pubkey it was heard via. */
    fun askSlot(peer: String, viaPub: String?): String =
        if (viaPub != null) "$peer:$viaPub" else peer

    /** Tags of a reset ask; the peer's signed prekey rides along when given. */
    fun tags(failedRumorId: String, prekey: NostrEvent? = null): List<List<String>> =
        listOf(listOf("dmfs", "reset", failedRumorId)) +
            listOfNotNull(prekey?.let(::prekeyTag))

    /**
     * Only the first tag with this key and at least one value counts; later duplicates are
     * ignored.
     */
    private fun tagValue(event: NostrEvent, key: String): String? =
        event.tags.firstOrNull { it.size >= 2 && it[0] == key }?.get(1)

    /** A stored card re-shaped as an ask tag (p, created_at, expiration,
     *  proof, sig) — the inverse of [prekeyFrom]. */
    fun prekeyTag(ev: NostrEvent): List<String>? {
        // If p, expiration or proof is missing, the result is null, and tags then sends the ask
        // without a prekey tag because it uses listOfNotNull.
        val p = tagValue(ev, "p") ?: return null
        val exp = tagValue(ev, "expiration") ?: return null
        val proof = tagValue(ev, "proof") ?: return null
        // The order is fixed because prekeyFrom reads p at index 2, created_at at 3, expiration at
        // 4, proof at 5 and sig at 6.
        return listOf("dmfs", "prekey", p, ev.created_at.toString(), exp, proof, ev.sig)
    }

    /** Rebuilds the prekey event carried in an ask's tags; null unless it verifies. */
    fun prekeyFrom(tags: List<List<String>>, pubkey: String, now: Long): NostrEvent? =
        runCatching {
            // A tag with fewer than seven entries is skipped, a non-numeric timestamp returns
            // null, and any exception thrown while hashing or verifying becomes null through
            // getOrNull.
            val t = tags.firstOrNull { it.size >= 7 && it[0] == "dmfs" && it[1] == "prekey" }
                ?: return null
            val p = t[2]
            val ts = t[3].toLongOrNull() ?: return null
            // Rebuild the exact signed event and verify it like any received card.
            val shape = listOf(
                listOf("d", "pyblock-dm-prekey"), listOf("p", p), listOf("v", "1"),
                listOf("expiration", t[4]), listOf("proof", t[5]))
            // The id is recomputed from pubkey, timestamp, kind, these tags and empty content, so
            // the shape must match the signed card in values and order; otherwise the id differs
            // from the one the signature in t[6] was made over.
            val id = Nostr.eventId(pubkey, ts, 30078, shape, "")
            val ev = NostrEvent(id, pubkey, ts, 30078, shape, "", t[6])
            // The event is returned only when DmFs.verifyPrekey gives a non-null result at now.
            ev.takeIf { DmFs.verifyPrekey(it, now) != null }
        }.getOrNull()

    /** The reset ask, gift-wrapped to [senderDm]. */
    fun leftKeyAsk(secret: ByteArray, senderDm: String, failedId: String, now: Long): GiftWrap.Wrapped? =
        GiftWrap.wrap(CONTENT, senderDm, secret, now,
            listOf(listOf("t", "ack")), tags(failedId))

    /** Accepts a reset stamped at most [FUTURE_SLACK_S] ahead, no older than
     *  [MAX_AGE_S], and newer than the last accepted one. */
    fun accept(at: Long, now: Long, last: Long?): Boolean =
        at <= now + FUTURE_SLACK_S &&
            now - at <= MAX_AGE_S &&
            (last == null || at > last)

    /** The failed rumor id of an ask; null unless it is 64 lowercase hex chars. */
    fun failedId(tags: List<List<String>>): String? {
        // Example: the tag ["dmfs","reset",id] yields id only if it is 64 chars of 0-9 or a-f;
        // uppercase hex or any other length gives null.
        val id = tags.firstOrNull { it.size >= 3 && it[0] == "dmfs" && it[1] == "reset" }
            ?.get(2) ?: return null
        return id.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
    }

    /** At most one handshake per [MIN_INTERVAL_S]. */
    fun allow(last: Long?, now: Long): Boolean =
        last == null || now - last >= MIN_INTERVAL_S

    /** An incoming reset is handled at most once per 540 s. */
    fun mayHandle(last: Long?, now: Long): Boolean =
        last == null || now - last >= 540L

    /** Whether [m] is an inbound copy of another inbound message in [list] with
     *  the same timestamp and text. */
    fun isResendCopy(m: DMMessage, list: List<DMMessage>): Boolean =
        !m.mine && list.any { !it.mine && it.id != m.id && it.rawAt == m.rawAt && it.text == m.text }

    /** Timestamps of all received messages. */
    fun receivedTimes(list: List<DMMessage>): List<Long> =
        list.filter { !it.mine }.map { it.rawAt }

    /** Seconds to wait before asking: [SETTLE_S] when allowed, otherwise until the
     *  interval since [last] has passed (at least 1 s). */
    fun askDelay(last: Long?, now: Long): Long =
        if (allow(last, now)) SETTLE_S
        else ((last ?: now) + MIN_INTERVAL_S - now).coerceAtLeast(1L)

    const val SETTLE_S = 5L
    /**
     * In askDelay, last=1000 and now=1200 are not allowed and give 1000+600-1200=400 s; now=1600
     * is allowed and gives SETTLE_S.
     */
    const val MIN_INTERVAL_S = 600L
    const val ROTATE_GAP_S = 600L
    /**
     * accept with now=1000 admits at=1900 but rejects 1901; resetPrekeyPlan uses the same slack.
     */
    const val FUTURE_SLACK_S = 900L
    const val PREKEY_WAIT_S = 300L
    /**
     * Three days, which is 259200 s.
     */
    const val MAX_AGE_S = 3 * 24 * 3600L

    /**
     * Fresh means publishing a new prekey stamped at; Reuse means keeping the existing one at its
     * own timestamp.
     */
    sealed class PrekeyPlan {
        data class Fresh(val at: Long) : PrekeyPlan()
        data class Reuse(val at: Long) : PrekeyPlan()
    }
}
