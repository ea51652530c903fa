package com.dalvitor.pyblock.data.mesh

import kotlinx.serialization.Serializable

/**
 * Outbox of messages queued per peer.
 *
 * Admission is capped per peer and in total via [MeshM1.outboxAdmit];
 * [tick] walks the queue against the wall clock and decides per entry
 * whether it expires ([MeshM2.outboxKeepMs]), is sent, waits, or is done
 * ([MeshM1.outboxDue]).
 */
class MeshOutbox {

    @Serializable
    data class Entry(
        val id: String,
        val peer: String,
        val text: String,
        val writtenAt: Long,
        /** Send attempts made so far. */
        val attempts: Int = 0,
        val lastAttempt: Long? = null,
        val returned: Boolean = false,  // set when the peer reappears after an attempt; cleared on send
        /** Selects the keep window in [MeshM2.outboxKeepMs]. */
        val carried: Boolean = false,
        val noFs: Boolean = false,
    )

    /** A wall-clock verdict from [tick]. */
    data class Plan(
        val send: List<Entry>,      // → a write attempted (attempts++)
        val expired: List<Entry>,   // → keep-window elapsed (removed)
        val away: List<Entry>,      // → waiting while the peer is not present
    )

    private val list = ArrayList<Entry>()
    private var present: Set<String> = emptySet()

    /** Wall-clock plan over the whole list. Entries of a peer that appeared
     *  since the last tick and were already tried are marked returned. */
    @Synchronized fun tick(now: Long, nowPresent: Set<String>): Plan {
        /**
         * Arrivals must be computed before present is overwritten, or the set would always be
         * empty. Because present starts empty, every peer present at the first tick counts as an
         * arrival.
         */
        val arrivals = nowPresent - present
        present = nowPresent
        val send = mutableListOf<Entry>()
        val expired = mutableListOf<Entry>()
        val away = mutableListOf<Entry>()
        val it = list.listIterator()
        while (it.hasNext()) {
            val raw = it.next()
            // Only entries already tried are marked returned. The copy reaches the list only
            // through it.set on SEND or WAIT, since the other verdicts remove the entry.
            val e = if (raw.peer in arrivals && raw.attempts > 0) raw.copy(returned = true) else raw
            val keepMs = MeshM2.outboxKeepMs(e.carried)
            // Expiry is checked before outboxDue, so an entry past its keep window is never sent,
            // even if it would otherwise be due.
            val h = if (now - e.writtenAt >= keepMs) {
                MeshM1.Due.EXPIRE
            } else {
                // Carried entries are timed from now, others from when they were written.
                MeshM1.outboxDue(
                    if (e.carried) now else e.writtenAt,
                    now,
                    false,
                    e.peer in nowPresent,
                    e.attempts,
                    e.lastAttempt,
                    e.returned,
                )
            }
            when (h) {
                MeshM1.Due.SEND -> {
                    // The updated copy is stored back so the next tick sees the new attempts and
                    // lastAttempt, with returned cleared.
                    val next = e.copy(attempts = e.attempts + 1, lastAttempt = now, returned = false)
                    it.set(next); send += next
                }
                MeshM1.Due.EXPIRE -> { it.remove(); expired += e }
                // it.set keeps a newly set returned flag. An entry whose peer is present waits
                // without being listed as away.
                MeshM1.Due.WAIT -> { it.set(e); if (e.peer !in nowPresent) away += e }
                MeshM1.Due.DONE -> it.remove()
            }
        }
        return Plan(send, expired, away)
    }

    /** Admission control: an id already held counts as accepted; otherwise
     *  the entry is admitted only if [MeshM1.outboxAdmit] allows the peer's
     *  current count and the total size. Returns true = ACCEPTED. */
    @Synchronized fun admit(e: Entry): Boolean {
        // A duplicate id leaves the held entry unchanged, including its attempts and flags.
        if (list.any { it.id == e.id }) return true             // already held: accept again
        if (!MeshM1.outboxAdmit(list.count { it.peer == e.peer }, list.size)) return false
        list += e; return true
    }

    @Synchronized fun count(peer: String) = list.count { it.peer == peer }

    @Synchronized fun contains(id: String) = list.any { it.id == id }
    val size: Int
        @Synchronized get() = list.size

    /** Mark a queued entry carried and set its noFs flag; false if it is
     *  missing or already carried. */
    @Synchronized fun markCarried(id: String, noFs: Boolean): Boolean {
        val i = list.indexOfFirst { it.id == id }
        if (i < 0) return false
        if (list[i].carried) return false
        list[i] = list[i].copy(carried = true, noFs = noFs)
        return true
    }

    /** Remove the entry with this id queued for this peer. */
    @Synchronized fun ack(peer: String, id: String): Boolean =
        list.removeAll { it.id == id && it.peer == peer }

    /** Remove the entry with this id. */
    @Synchronized fun remove(id: String): Boolean = list.removeAll { it.id == id }

    /** Evict this peer's entries and return them. */
    @Synchronized fun dropPeer(peer: String): List<Entry> {
        val gone = list.filter { it.peer == peer }
        list.removeAll { it.peer == peer }
        return gone
    }

    /** Take the whole outbox, leaving the queue empty. */
    @Synchronized fun clear(): List<Entry> {
        val all = list.toList()
        list.clear()
        return all
    }

    val entries: List<Entry>
        /**
         * This is a copy, so callers can iterate it without holding the lock.
         */
        @Synchronized get() = list.toList()

    /** Re-admit saved entries, skipping ids already held and entries the
     *  admission cap refuses. */
    @Synchronized fun restore(saved: List<Entry>) {
        for (e in saved) {
            // Entries are admitted in saved order, so earlier ones use up the cap and later
            // refused ones are dropped without notice.
            if (list.any { it.id == e.id }) continue
            if (MeshM1.outboxAdmit(list.count { it.peer == e.peer }, list.size)) list += e
        }
    }
}
