package com.dalvitor.pyblock.data.nostr

/**
 * Pure paging logic for the DM (gift-wrap) backfill, kept free of the socket so it is unit
 * testable. The walk moves through the inbox by stepping the `until` window back past the oldest
 * `created_at` the relay actually returned.
 */
object WrapBackfill {

    /** Subscription id base of the backup walk. */
    const val BACKUP_BASE = "gw-backup"

    const val LIMIT = 400

    /** Pages a single walk may request. */
    const val MAX_PAGES = 50

    /** Lookback below the `since` anchor, in seconds. */
    const val WINDOW_S = 259_200L // 3 days

    /** The `since` bound for a DM backfill: the smaller positive of the two timestamps, moved back
     * by `WINDOW_S` and clamped to at least 1; 0 when neither is set. */
    fun since(newestDm: Long, caughtUpAt: Long): Long =
        listOf(newestDm, caughtUpAt)
            .filter { it > 0 }
            .minOrNull()
            ?.let { maxOf(1L, it - WINDOW_S) }
            ?: 0L

    /** A walk frame comes from page `pyblock-gw-pN`, or from the bare `pyblock-gw` subscription
     * while the walk's first page is still open. */
    fun isWalkFrame(sub: String, firstPageOpen: Boolean): Boolean =
        sub.startsWith("pyblock-gw-p") || (sub == "pyblock-gw" && firstPageOpen)

    /** Same as [isWalkFrame] for the `gw-backup` walk. */
    fun isBackupWalkFrame(sub: String, firstPageOpen: Boolean): Boolean =
        sub.startsWith("gw-backup-p") || (sub == "gw-backup" && firstPageOpen)

    /** Walk-cursor key: the first 16 characters of the DM key + the relay URL. */
    fun cursorKey(dmKey: String, relay: String): String =
        "at|${dmKey.take(16)}|$relay"

    /** Where a walk stands after its most recent page ended. */
    sealed class Step {
        /** Page a window back; the next request's upper bound is [until]. */
        data class More(val until: Long) : Step()
        /** Every event under the ceiling has arrived; the walk is complete. */
        object CaughtUp : Step()
        /** Stopped short — page budget exhausted or wraps were dropped. */
        object GaveUp : Step()
    }

    /**
     * Walks backwards through the DM history one page at a time, re-cursoring on the oldest
     * `created_at` each page *actually returned* rather than on a synthetic window edge.
     *
     * Feed it [note] for every wrap of the current page, then [next] when that subscription's EOSE
     * lands. `next()` then says whether to request another page (and with what `until`) or that the
     * walk finished.
     */
    class Pager(val base: String = "pyblock-gw") {
        /** Subscription id to open the next page under. */
        var sub = base
            private set

        /**
         * Holds a real value only when count > 0; next() returns before reading it on an empty
         * page.
         */
        private var minAt = Long.MAX_VALUE
        var count = 0
            private set
        var dropped = 0
            private set
        var pages = 0
            private set
        /** `until` we last requested. */
        private var lastUntil: Long? = null

        /** Record one wrap's `created_at`. */
        fun note(createdAt: Long) {
            count++
            if (createdAt < minAt) minAt = createdAt
        }

        /** Record a wrap that the consumer did not retain. */
        fun noteDropped() {
            dropped++
        }

        /** The page has ended — call after its EOSE. */
        fun next(): Step {
            val total = count
            var oldest = minAt
            // Per-page state resets here, but dropped is never reset, so one dropped wrap anywhere
            // makes the whole walk end as GaveUp.
            count = 0
            minAt = Long.MAX_VALUE

            if (total == 0) return end()
            // Checked after the empty-page test, so an empty page at the budget still ends as
            // caught up. The first page is not counted, so up to MAX_PAGES follow-up pages run.
            if (pages >= MAX_PAGES) return Step.GaveUp

            // A page that didn't reach below the last `until` steps one second under it, so the
            // same request is never repeated.
            val prev = lastUntil
            // Example: if the last request used until=1000 and this page's oldest wrap is also
            // 1000, the next request uses until=999.
            if (prev != null && oldest >= prev) oldest = prev - 1
            // When the step-back reaches 0 there is nothing older to ask for, so the walk ends
            // instead of requesting until=0.
            if (oldest < 1) return end()

            pages++
            lastUntil = oldest
            // Page names follow "base-pN", for example "gw-backup-p1", which is the prefix that
            // isBackupWalkFrame matches.
            sub = "$base-p$pages"
            return Step.More(oldest)
        }

        private fun end(): Step =
            // Complete only if no wrap was dropped along the way.
            if (dropped == 0) Step.CaughtUp else Step.GaveUp
    }

    /**
     * One relay's whole backup walk. This owns no socket, database, or clock; the caller feeds it
     * what the wire produced and executes what it asked for.
     */
    class RelayWalk(val startedAt: Long) {
        sealed class Action {
            /** Request [sub] with `until` = [until]. */
            data class Req(val sub: String, val until: Long) : Action()
            /** Release the REQ that just finished. The caller owns the wire. */
            data class Close(val sub: String) : Action()
            /** This relay caught up; its cursor belongs to [at]. */
            data class CaughtUp(val at: Long) : Action()
            /** Stopped short. Leave the cursor alone. */
            object GaveUp : Action()
        }

        val pager = Pager(base = "gw-backup")
        var done = false
            private set

        /** Whether the bare `gw-backup` subscription is still the walk's open first page. */
        var firstPageOpen = true
            private set

        /** One `EVENT` frame. Returns whether it is backup walk traffic; only frames of the current
         * page are counted. */
        fun onWrap(sub: String, createdAt: Long): Boolean {
            val current = WrapBackfill.isBackupWalkFrame(sub, firstPageOpen)
            // Frames still arriving for an earlier page do not match pager.sub and are not
            // counted. The return value ignores done.
            if (!done && sub == pager.sub) pager.note(createdAt)
            return current
        }

        /** The current page dropped a wrap. */
        fun onDropped() {
            if (!done) pager.noteDropped()
        }

        /** The current page ended. A page the relay [closed] ends the walk as given up. */
        fun onEnd(sub: String, closed: Boolean = false): List<Action> {
            // Runs before the done check, so the bare page's end always clears firstPageOpen, even
            // after the walk finished.
            if (sub == WrapBackfill.BACKUP_BASE) firstPageOpen = false
            if (done || sub != pager.sub) return emptyList()
            val out = mutableListOf<Action>()
            // The bare first page never gets a Close; only the "-pN" pages do.
            if (sub != WrapBackfill.BACKUP_BASE) out += Action.Close(sub)
            if (closed) {
                done = true
                out += Action.GaveUp
                return out
            }
            when (val step = pager.next()) {
                is Step.More -> out += Action.Req(pager.sub, step.until)
                Step.CaughtUp -> {
                    done = true
                    // The cursor is stamped with the walk's start time, not with any wrap's
                    // created_at.
                    out += Action.CaughtUp(startedAt)
                }
                Step.GaveUp -> {
                    done = true
                    out += Action.GaveUp
                }
            }
            return out
        }
    }
}
