package com.dalvitor.pyblock.data.mesh

import java.security.MessageDigest

/**
 * Orchestration of sealed-DM handoff to nearby peers. The codec, the
 * probe scheme, admission budgets and the candidate choice live in
 * [MeshM5]; this holds the timers and the id-scoped callbacks around it.
 */
internal class MeshDmWrap(private val io: Io) {

    interface Io {
        fun now(): Long
        fun isDirect(peerID: String): Boolean
        fun post(delayMs: Long, block: () -> Unit)
        fun send(peerID: String, typed: ByteArray)
        fun late(wrapId: String, wrapJson: String) {}
        fun deliver(eventJson: String, done: (Boolean) -> Unit)
        fun dmOn(): Boolean
        fun myStatic(): ByteArray
        fun dmSecrets(): List<ByteArray>
        fun random32(): ByteArray
        fun peerStatic(peerID: String): ByteArray?
        fun isBlockedFingerprint(fingerprint: String): Boolean
        fun isCorrespondent(dmKey: String): Boolean
        fun changed() {}
        fun dmNeighbour() {}
    }

    private class Probe(val peer: String, val key: String, val answer: ByteArray, val at: Long)
    private class SentWrap(val peer: String, val wrapId: String, val json: String, val at: Long)
    private class Handoff(
        val wrapId: String,
        val json: String,
        val key: String,
        val done: MutableList<(Boolean) -> Unit>,
    ) {
        var peer: String? = null
        var req: Long = 0
        var at: Long = 0
        val tried = HashSet<String>()
        val reprobed = HashSet<String>()
        val resent = HashSet<String>()
    }

    private var gen = 0     // bumped by wipe() and turnedOff(): deliver completions swallow stale work
    private val liveBits = HashMap<String, Long>()
    private val fps = HashMap<String, String>()
    private val peerMsgs = HashMap<String, ArrayDeque<Long>>()
    private val answerMsgs = HashMap<String, ArrayDeque<Long>>()
    // Own request namespace, randomised from startup.
    private var reqSeq: Long = (Math.random() * 1_000_000).toLong()

    // Inner keys: hex sealed-DM keys.
    private val proven = HashMap<String, HashMap<String, Long>>()
    private val neg = HashMap<String, HashMap<String, Long>>()
    private val probes = HashMap<Long, Probe>()
    private val lateProbes = HashMap<Long, Probe>() // survives the timeout
    private val sentWraps = HashMap<Long, SentWrap>()
    private val away = HashSet<String>()
    private val handoffs = LinkedHashMap<String, Handoff>()
    private val delivered = LinkedHashMap<String, Long>()

    private val provedTo = HashMap<String, HashMap<String, Long>>()
    private val probeRecent = HashMap<String, ArrayDeque<Long>>()
    private val wrapRecent = HashMap<String, ArrayDeque<Pair<Long, Int>>>()
    private val seen = LinkedHashMap<String, Long>()
    // Ingests in flight, grouped by event id: every (peer, req) folded into
    // one waits for the same verdict.
    private val ingesting = HashMap<String, MutableList<Pair<String, Long>>>()

    var sentNearby = 0
        private set
    var receivedNearby = 0
        private set

    private fun nowS(): Long = Math.floorDiv(io.now(), 1000L)

    private fun nextReq(): Long {
        // Request ids stay within 32 bits and never take the value 0: 0xffff_ffff plus one masks
        // to 0, which is then bumped to 1.
        reqSeq = (reqSeq + 1) and 0xffff_ffffL
        if (reqSeq == 0L) reqSeq = 1
        return reqSeq
    }

    /** Forget all live state; in-flight deliveries report nothing. */
    @Synchronized
    fun wipe() {
        gen++
        liveBits.clear(); fps.clear(); peerMsgs.clear(); answerMsgs.clear()
        ingesting.clear()
        proven.clear(); neg.clear(); probes.clear(); lateProbes.clear()
        sentWraps.clear()
        away.clear(); provedTo.clear(); probeRecent.clear(); wrapRecent.clear()
        seen.clear(); delivered.clear()
        sentNearby = 0; receivedNearby = 0
        val dropped = handoffs.values.toList(); handoffs.clear()
        // Waiting callbacks are told false right here, inside the lock. runCatching keeps one
        // throwing callback from stopping the rest.
        for (h in dropped) for (cb in h.done) runCatching { cb(false) }
    }

    /** Drop pending handoffs and probes; proofs and counters survive. */
    @Synchronized
    fun turnedOff() {
        gen++ // in-flight deliveries must not answer late
        val dropped = handoffs.values.toList(); handoffs.clear(); probes.clear()
        ingesting.clear()
        // Unlike wipe(), the failures are posted, so the callbacks run after this lock is
        // released.
        for (h in dropped) io.post(0) { for (cb in h.done) cb(false) }
    }

    /** Like [turnedOff], and also forgets proofs in both directions. */
    @Synchronized
    fun switchedOff() { turnedOff(); proven.clear(); provedTo.clear(); io.changed() }

    // MARK: inbound

    @Synchronized
    fun onCaps(peerID: String, fingerprint: String, bits: Long) {
        val prior = liveBits[peerID]
        val hadDm = MeshM5.hasDmWrap(prior)
        val fp = fingerprint.lowercase()
        // A first sighting, with no fingerprint stored yet, does not count as a change of
        // identity.
        val idChanged = fp != fps[peerID] && fps[peerID] != null
        if (idChanged) { // new identity: stale proofs must not survive
            proven.remove(peerID); neg.remove(peerID); provedTo.remove(peerID)
        }
        liveBits[peerID] = bits
        fps[peerID] = fp
        if (!io.isDirect(peerID)) {
            if (away.add(peerID)) {
                proven.remove(peerID); provedTo.remove(peerID)
            }
            if (hadDm != MeshM5.hasDmWrap(bits)) io.changed()
            return
        }
        val wasAway = away.remove(peerID)
        if (!MeshM5.hasDmWrap(bits)) {
            if (hadDm) io.changed() // the bit dropping is interface-visible
            return
        }
        if (!hadDm) io.changed()
        // Arrival fires when the bit newly appears, when the same bits are announced again, when
        // the peer returns from away, or when its identity changed.
        if (!hadDm || prior == bits || wasAway || idChanged) arrived(peerID)
    }

    @Synchronized
    fun peersNow(ids: Set<String>, direct: Set<String>? = null) {
        var changed = false
        val gone = liveBits.keys - ids
        for (id in gone) {
            liveBits.remove(id); fps.remove(id); peerMsgs.remove(id); answerMsgs.remove(id)
            proven.remove(id); provedTo.remove(id); probeRecent.remove(id); wrapRecent.remove(id)
            away.remove(id)
            changed = true
        }
        if (direct != null) for (id in liveBits.keys.toList()) {
            if (id in direct) {
                // Only a returning peer that still has the bit counts as arrived.
                if (!away.remove(id) || !MeshM5.hasDmWrap(liveBits[id])) continue
                arrived(id)
                changed = true
            } else if (away.add(id)) {
                // A peer no longer direct loses its stored proofs.
                proven.remove(id); provedTo.remove(id); changed = true
            }
        }
        if (changed) io.changed()
    }

    /**
     * This peer's link was re-established: drop its proofs and, if it
     * still has the bit, treat it as arrived.
     */
    @Synchronized
    fun relinked(peerID: String) {
        proven.remove(peerID); provedTo.remove(peerID); away.remove(peerID)
        if (MeshM5.hasDmWrap(liveBits[peerID])) arrived(peerID)
        io.changed()
    }

    /**
     * A peer is here — fresh encounter with the full capability bit, or a
     * relink landed. Drop the proving-side back-off, keep its in-flight
     * probes answerable late, and retry held handoffs.
     */
    private fun arrived(peerID: String) {
        neg.remove(peerID)
        // A late proof must still graduate this peer, so the probe outlives the round.
        val iterator = probes.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.peer == peerID) {
                lateProbes[entry.key] = entry.value
                iterator.remove()
            }
        }
        // lateProbes holds at most 256 entries, and the oldest by send time is evicted first.
        while (lateProbes.size > 256) lateProbes.minBy { it.value.at }.let { lateProbes.remove(it.key) }
        for (h in handoffs.values.toList()) {
            // A gift already in flight to this peer is reset so step() can send it to the same
            // peer again.
            if (h.peer == peerID) { // a relink mid-gift: re-wrap now
                h.peer = null
                h.tried.remove(peerID)
            }
            if (h.peer == null) step(h)
        }
        // A peer with no known fingerprint triggers no neighbour notice.
        val fresh = fps[peerID] ?: return
        if (io.dmOn() && !io.isBlockedFingerprint(fresh)) io.post(0) { io.dmNeighbour() }
    }

    @Synchronized
    fun neighbours(): Int = liveBits.count { (id, bits) -> MeshM5.hasDmWrap(bits) && io.isDirect(id) }

    /** True while any handoff is pending. */
    @Synchronized
    fun wantsSessions(): Boolean = handoffs.isNotEmpty()

    @Synchronized
    fun onMessage(peerID: String, fingerprint: String, typed: ByteArray) {
        val fp = fingerprint.lowercase()
        if (io.isBlockedFingerprint(fp)) return
        if (!io.isDirect(peerID)) return
        val now = nowS()

        // Answers and requests are rate-limited separately.
        val queue = if (MeshM5.isAnswer(typed)) answerMsgs else peerMsgs
        val recent = queue.getOrPut(peerID) { ArrayDeque() }
        // A rejected message is not recorded, so a flood does not extend its own back-off. Each
        // queue keeps at most its last 60 timestamps.
        if (!MeshM5.peerAdmit(recent.toList(), now)) return
        recent.addLast(now)
        while (recent.size > 60) recent.removeFirst()

        when (val f = MeshM5.xDecode(typed) ?: return) {
            is MeshM5.X.Probe -> answerProbe(peerID, f, now)
            is MeshM5.X.Proof -> takeProof(peerID, f, now)
            is MeshM5.X.Wrap -> takeWrap(peerID, f, now)
            is MeshM5.X.Got -> got(peerID, f)
        }
    }

    private fun answerProbe(peerID: String, f: MeshM5.X.Probe, now: Long) {
        if (!io.dmOn()) return // a closed door answers nothing
        val recent = probeRecent.getOrPut(peerID) { ArrayDeque() }
        if (!MeshM5.probeAllowed(recent.toList(), now)) return
        recent.addLast(now)
        while (recent.size > 16) recent.removeFirst()
        val dx = io.peerStatic(peerID) ?: return
        val me = MeshM5.probeAnswer(
            io.dmSecrets(), f.e, f.encS, f.check, dx, io.myStatic(),
            f.req) { x ->
                io.isCorrespondent(x)
            } ?: return
        // Remember which keys we proved to this peer.
        provedTo.getOrPut(peerID) { HashMap() }[me.dX.toHex()] = now
        io.send(peerID, MeshM5.proof(f.req, me.answer))
    }

    private fun takeWrap(peerID: String, f: MeshM5.X.Wrap, now: Long) {
        if (!io.dmOn()) {
            // GOT status 1 means refused, 2 means the check failed (the sender then probes again),
            // and 0 means accepted or already seen.
            io.send(peerID, MeshM5.got(f.req, 1)) // never accept while off
            return
        }
        val bytes = f.event.toByteArray(Charsets.UTF_8).size
        val recent = wrapRecent.getOrPut(peerID) { ArrayDeque() }
        if (!MeshM5.wrapAdmit(recent.toList(), now, bytes)) {
            io.send(peerID, MeshM5.got(f.req, 1))
            return
        }

        // Keys we proved to this peer recently.
        val strangers = provedTo[peerID]?.filterValues { now - it < 1800 }?.keys
            ?: emptySet()
        if (MeshM5.wrapCheck(f.event, now, strangers) != "ok") {
            io.send(peerID, MeshM5.got(f.req, 2))
            return
        }
        // Only wraps that pass the check count against the byte and rate budget.
        recent.addLast(Pair(now, bytes))
        while (recent.size > 30) recent.removeFirst()

        // This assumes that a wrapCheck result of "ok" means the event parses. If it does not, the
        // !! throws here.
        val id = MeshM4.parseStrict(f.event)!!.id
        // Ids seen more than a day ago are pruned before the lookup, so an old duplicate is
        // delivered again.
        seen.entries.removeIf { now - it.value >= 86400L }
        if (seen[id] != null) {       // already delivered: answer instantly
            io.send(peerID, MeshM5.got(f.req, 0))
            return
        }

        // Fold into an ingest already in flight for this same event.
        ingesting[id]?.let {
            it.add(peerID to f.req)
            return
        }

        ingesting[id] = mutableListOf(Pair(peerID, f.req))
        // The generation is captured now. A wipe() or turnedOff() before the callback runs makes
        // the result go unanswered.
        val g = gen
        // One ingest, one verdict: every request folded into it gets the same answer.
        io.deliver(f.event) { landed ->
            synchronized(this) {
                // Stale: wipe() or turnedOff() ran, so these callbacks belong to nobody.
                if (g != gen) return@deliver
                val folded = ingesting.remove(id) ?: return@deliver
                if (landed) {
                    seen[id] = nowS()
                    // seen keeps insertion order, so the first key is the oldest. It is capped at
                    // 4096 ids.
                    while (seen.size > 4096) seen.remove(seen.keys.first())
                    receivedNearby++
                }
                for ((peer, req) in folded) {
                    io.send(peer, MeshM5.got(req, if (landed) 0 else 1))
                }
                if (landed) io.changed()
            }
        }
    }

    // MARK: outbound

    private fun candidates(key: String, now: Long): MeshM5.Candidates {
        val probing = HashMap<String, ArrayList<String>>()
        for (p in probes.values) probing.getOrPut(p.peer) { ArrayList() }.add(p.key)
        return MeshM5.dmCandidates(liveBits.map { (id, bits) ->
            // An absent fingerprint reads as blocked.
            MeshM5.Peer(id, io.isDirect(id), MeshM5.hasDmWrap(bits),
                fps[id]?.let { io.isBlockedFingerprint(it) } ?: true,
                proven[id] ?: emptyMap(), neg[id] ?: emptyMap(),
                probing[id]?.toSet() ?: emptySet())
        }, key, now)
    }

    /** Would [handoff] attempt delivery right now? */
    @Synchronized
    fun canTry(): Boolean {
        if (!io.dmOn()) return false
        return liveBits.any { (id, bits) -> MeshM5.hasDmWrap(bits) && io.isDirect(id) }
    }

    /** Hand one sealed gift to the mesh; done(true) = a relay accepted it. */
    @Synchronized
    fun handoff(wrapId: String, wrapJson: String, done: (Boolean) -> Unit) {
        // A gift acknowledged within the last day, and not yet evicted from the 4096-entry cache,
        // succeeds at once without resending.
        if (delivered.containsKey(wrapId)) {
            io.post(0) { done(true) }
            return
        }
        // A repeat id only joins the existing callbacks. The size and limit checks below do not
        // run for it.
        handoffs[wrapId]?.let {                 // one delivery per id
            it.done.add(done)
            return
        }
        val key = MeshM5.recipientOf(wrapJson)
        if (!io.dmOn() || key == null ||
            wrapJson.toByteArray(Charsets.UTF_8).size > 60000 ||
            handoffs.size >= 32) {
            io.post(0) { done(false) }
            return
        }
        val h = Handoff(wrapId, wrapJson, key, mutableListOf(done))
        handoffs[wrapId] = h
        step(h)
    }

    private fun step(h: Handoff) {
        // This identity check makes stale timers a no-op once the handoff has finished or been
        // replaced.
        if (handoffs[h.wrapId] !== h) return
        val now = nowS()

        val c = candidates(h.key, now)
        // Each peer is sent a gift at most once through this path. A resend goes through the
        // timer, and a retry needs tried to be cleared.
        val target = c.send.firstOrNull { it !in h.tried }
        if (target != null) {
            sendWrap(h, target, now)
            return
        }

        // Nobody proven: probe the candidates.
        if (c.send.isEmpty() && c.probe.isNotEmpty()) {
            val me = io.dmSecrets().firstOrNull() ?: return finish(h, false)
            val recipient = h.key.hexToBytes() ?: return finish(h, false)
            for (via in c.probe) {
                val dx = io.peerStatic(via) ?: continue
                val req = nextReq()
                val p = MeshM5.probeMake(
                    io.random32(), me, recipient, io.myStatic(), dx, req) ?: continue
                probes[req] = Probe(via, h.key, p.answer, now)
                io.send(via, MeshM5.probe(req, p.e, p.encS, p.check))
                // 10050 ms later the probe is timed out under the lock. An answered probe is
                // already removed, so the timeout does nothing.
                io.post(10050L) { synchronized(this) { probeTimeout(req) } }
            }
        }
        // With no probe in flight for this key the gift is stuck, and must
        // say so.
        if (probes.values.none { it.key == h.key }) finish(h, false)
    }

    private fun probeTimeout(req: Long) {
        val p = probes.remove(req) ?: return
        // The back-off entry is cleared by tick() after 60 s for a direct peer, or after 600 s
        // otherwise.
        neg.getOrPut(p.peer) { HashMap() }[p.key] = nowS()
        lateProbes[req] = p // a late proof still counts
        if (lateProbes.size > 256) {
            lateProbes.minBy { it.value.at }.let { lateProbes.remove(it.key) }
        }
        // Held gifts are retried only when the last outstanding probe for the key has timed out.
        if (probes.values.any { it.key == p.key }) return
        for (h in handoffs.values.toList()) if (h.key == p.key && h.peer == null) step(h)
    }

    private fun takeProof(peerID: String, f: MeshM5.X.Proof, now: Long) {
        val p = probes[f.req]
        if (p != null) {
            // The answer is compared in constant time. A proof from the wrong peer or with the
            // wrong answer leaves the probe pending.
            if (p.peer != peerID || !MessageDigest.isEqual(p.answer, f.answer)) return
            probes.remove(f.req)
            proven.getOrPut(peerID) { HashMap() }[p.key] = now
            neg[peerID]?.remove(p.key)
            for (h in handoffs.values.toList()) if (h.key == p.key && h.peer == null) {
                sendWrap(h, peerID, now)
            }
            return
        }
        // Late but genuine: fast enough that the gift was still open.
        val late = lateProbes[f.req] ?: return
        // A late proof counts only within 600 s of the probe being sent, the same window tick()
        // uses to prune.
        if (late.peer != peerID || now - late.at >= 600) return
        if (!MessageDigest.isEqual(late.answer, f.answer)) return
        lateProbes.remove(f.req)
        proven.getOrPut(peerID) { HashMap() }[late.key] = now
        neg[peerID]?.remove(late.key)
        for (h in handoffs.values.toList()) if (h.key == late.key && h.peer == null) {
            sendWrap(h, peerID, now)
        }
        // The peer graduated after its probe round.
        val fp = fps[peerID]
        if (io.dmOn() && fp != null && !io.isBlockedFingerprint(fp)) {
            io.post(0) { io.dmNeighbour() }
        }
    }

    private fun sendWrap(h: Handoff, peer: String, at: Long) {
        val reqNew = nextReq()
        val frame = MeshM5.wrap(reqNew, h.json)
        if (frame == null) { finish(h, false); return }
        h.peer = peer
        // The req is read back from the encoded frame, so it matches what the peer echoes in GOT.
        h.req = MeshM5.xDecode(frame)!!.req
        h.at = at
        h.tried.add(peer)
        // Remember what was sent where: a GOT that lost the race to a
        // timeout must not throw the delivery away.
        sentWraps[h.req] = SentWrap(peer, h.wrapId, h.json, at)
        if (sentWraps.size > 256) {
            sentWraps.minBy { it.value.at }.let { sentWraps.remove(it.key) }
        }
        io.send(peer, frame)
        val g = h.req
        // Ack timeout is 60050 ms. The h.req == g check means only the most recent send's timer
        // acts.
        io.post(60050L) {
            synchronized(this) {
                if (handoffs[h.wrapId] === h && h.req == g && h.peer == peer) {
                    // One re-send to the same peer while it is still
                    // direct; otherwise move on.
                    if (io.isDirect(peer) && h.resent.add(peer)) {
                        sendWrap(h, peer, nowS())
                        return@post
                    }
                    h.peer = null
                    step(h)
                }
            }
        }
    }

    private fun got(peerID: String, f: MeshM5.X.Got) {
        // Matching on both peer and req ignores acks for an older send of the same gift.
        val h = handoffs.values
            .firstOrNull { it.peer == peerID && it.req == f.req }
        if (h == null) {
            // An ack that lost the race to a timeout.
            lateGot(peerID, f)
            return
        }
        if (f.status == 0) {
            sentWraps.remove(f.req)
            noteDelivered(h.wrapId)
            finish(h, true)
            io.changed()
            return
        }
        // A failed check: forget this peer's proof once, so it is probed again.
        if (f.status == 2 && h.reprobed.add(peerID)) {
            proven[peerID]?.remove(h.key)
            h.tried.remove(peerID)
        }
        h.peer = null
        step(h)
    }

    /**
     * An acknowledgement that lost the race to a timeout. A 0 means the
     * wrap landed: retire the handoff, or report it late if it was not
     * already counted as delivered.
     */
    private fun lateGot(peerID: String, f: MeshM5.X.Got) {
        if (f.status != 0) return
        val s = sentWraps[f.req] ?: return
        // Only a success from the peer the wrap was sent to counts, within 600 s of sending.
        if (s.peer != peerID || nowS() - s.at >= 600) return
        sentWraps.remove(f.req)
        val fresh = delivered.containsKey(s.wrapId)
        noteDelivered(s.wrapId)
        val h = handoffs[s.wrapId]
        when {
            h != null -> finish(h, true)
            // Already counted as delivered: nothing more to report.
            fresh -> Unit
            else -> io.post(0) { io.late(s.wrapId, s.json) }
        }
        io.changed()
    }

    /** Custody reached someone, counted once per gift. */
    private fun noteDelivered(wrapId: String) {
        // sentNearby rises once per wrapId while the id stays in delivered, which is up to a day
        // or 4096 ids.
        if (!delivered.containsKey(wrapId)) sentNearby++
        delivered[wrapId] = nowS()
        while (delivered.size > 4096) {
            delivered.remove(delivered.keys.first())
        }
    }

    private fun finish(h: Handoff, ok: Boolean) {
        // The identity check makes a second finish for the same handoff do nothing.
        if (handoffs[h.wrapId] !== h) return // exactly once
        handoffs.remove(h.wrapId)
        val cbs = h.done.toList()
        // The list is copied and the callbacks are posted, so they run outside the lock and later
        // additions are not called.
        io.post(0) { for (cb in cbs) cb(ok) }
    }

    // MARK: housekeeping

    @Synchronized
    fun tick() {
        val now = nowS()
        // The relationship went cold, so withdraw the trust.
        for (m in proven.values) m.entries.removeIf { now - it.value >= 1800L }
        val wake = ArrayList<String>()
        for ((id, m) in neg.entries.toList()) {
            val direct = io.isDirect(id)
            val before = m.size
            m.entries.removeIf {
                // Back-off lasts 60 s for a direct peer and 600 s for one that is not direct.
                now - it.value >= if (direct) 60L else 600L
            }
            // Wake only peers still present with the bit.
            if (direct && m.size < before && MeshM5.hasDmWrap(liveBits[id])) wake.add(id)
            if (m.isEmpty()) neg.remove(id)
        }
        if (wake.isNotEmpty()) {
            for (h in handoffs.values.toList()) if (h.peer == null) step(h)
            if (io.dmOn()) {
                // The neighbour notice goes out only if at least one woken peer has a known
                // fingerprint that is not blocked.
                val fp = wake.firstNotNullOfOrNull { id -> fps[id]?.takeIf { !io.isBlockedFingerprint(it) } }
                if (fp != null) {
                    io.post(0) { io.dmNeighbour() }
                }
            }
        }
        // The same half-life as the proofs.
        for (m in provedTo.values) m.entries.removeIf {
            now - it.value >= 1800L
        }
        // Delivered ids last a day, while late probes and sent wraps last 600 s, the same windows
        // as the late-answer checks.
        delivered.entries.removeIf { now - it.value >= 86400L }
        lateProbes.entries.removeIf { now - it.value.at >= 600 }
        sentWraps.entries.removeIf { now - it.value.at >= 600 }
    }

    /** Tests read through here, never the private bookkeeping. */
    @Synchronized
    fun testState(): IntArray = intArrayOf(
        handoffs.size, probes.size,
        proven.values.sumOf { it.size }, provedTo.values.sumOf { it.size },
    )
}
