package com.dalvitor.pyblock.data.mesh

import com.dalvitor.pyblock.data.nostr.Nostr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The runtime of the mesh bridge. The rules are [MeshM4]'s and what decides
 * live is [MeshM4.bridgeLive]; this owns the bookkeeping and the wire.
 *
 * - a peer hands us a signed note, we post it upstream and answer with the
 *   relay's status;
 * - a peer asks for what relays hold for its keys, we query, verify every
 *   event ourselves, including the kind and the key, and answer in a bounded
 *   number of frames;
 * - we hand our own wraps to a peer that has a bridge, and ask bridge peers
 *   for the wraps addressed to our keys.
 */
@Suppress("TooManyFunctions")
class MeshBridge(private val io: Io) {

    /** Null until a relay has answered. */
    private var lastRelayS: Long? = null

    /** What a peer advertises, live. */
    private val liveBits = HashMap<String, Long>()

    /** The fingerprint behind a peer, lowercased. */
    private val fps = HashMap<String, String>()

    /** Message times per peer, for the per-minute limit. */
    private val peerMsgs = HashMap<String, ArrayDeque<Long>>()
    /**
     * Starts somewhere in [0, 1,000,000); nextReq keeps every later value within 32 bits.
     */
    private var reqSeq: Long = (Math.random() * 1_000_000).toLong()

    // MARK: the posting bridge (us -> the internet)

    /** A POST accepted for the relay, until the relay's status comes back. */
    private class Pending(
        val id: String,
        val json: String,
        val kind: Int,
        val at: Long,
        val askers: MutableList<Pair<String, Long>>, //peer id, req
    ) { var trying = false }

    private val waiting = LinkedHashMap<String, Pending>()

    /** event id -> (status, when). null = in the air. Also the dedupe. */
    private val posted = LinkedHashMap<String, Pair<Int?, Long>>()

    // MARK: the fetch bridge (the internet -> us, on the peer's radio)

    /** What we hand out, so [wasFetched] can say so. kind 1059s only. */
    private val fetchedIds = LinkedHashSet<String>()

    // MARK: our own use of a peer's bridge (a live handoff)

    private class Handoff(
        val wrapId: String,
        val json: String,
        val tried: MutableSet<String>,
        val done: (Int?) -> Unit,
    ) {
        var peer: String = ""
        var req: Long = 0L
        var at: Long = 0L
    }

    /** req -> handoff */
    private val handoffs = HashMap<Long, Handoff>()

    /** An answer that came after we retried elsewhere is still an answer. */
    private class Asked(val wrapId: String, val at: Long, val done: (Int?) -> Unit)

    private val asked = LinkedHashMap<String, Asked>() //peer/req, 30 min
    private val lastFetch = HashMap<String, Long>()
    private val fetchReqs = LinkedHashMap<Long, String>() //req -> the peer we asked
    private var lastAnsweredS: Long? = null

    // MARK: what the phone tells us

    /** What the bridge needs from the app. */
    interface Io {
        fun bridgeOn(): Boolean
        fun fetchOn(): Boolean
        fun chatOnline(): Boolean
        fun sendMode(): MeshM4.SendMode

        //ms
        fun now(): Long

        //[0, 1)
        fun random(): Double
        fun isDirect(peerID: String): Boolean
        fun isBlockedFingerprint(fingerprint: String): Boolean
        fun isVerified(fingerprint: String): Boolean
        fun myKeys(): List<String>

        /** Post one note upstream; null status = not reachable. */
        fun relayPost(eventJson: String, id: String, kind: Int, done: (Int?) -> Unit)

        fun relayQuery(filter: String, done: (List<String>?) -> Unit)

        fun send(peerID: String, typed: ByteArray)

        fun post(delayMs: Long, block: () -> Unit)

        /** Hands fetched wraps on. */
        fun deliverWraps(events: List<String>)

        /** Something the bridge shows changed. Optional. */
        fun changed() = Unit
    }

    // MARK: bookkeeping

    @Synchronized
    fun live(): Boolean {
        // Online, the relay counts as just heard from. Offline, the last relay answer decides.
        val now = nowS()
        return MeshM4.bridgeLive(
            io.bridgeOn(), if (io.chatOnline()) now else lastRelayS, now, false, true,
        )
    }

    /** Do we want sessions: the bridge is on, or we are offline. */
    fun wantsSessions(): Boolean = io.bridgeOn() || !io.chatOnline()

    /** Posts carried in the last hour. */
    @get:Synchronized
    val postedThisHour: Int get() { val now = nowS()
        return budget.count { now - it < 3600 }
    }

    @Synchronized
    fun bridgesInReach(): Int = liveBits.count { MeshM4.hasBridge(it.value) &&
        io.isDirect(it.key)
    }

    @Synchronized
    fun wipe() {
        liveBits.clear(); fps.clear(); peerMsgs.clear(); lastRelayS = null
        waiting.clear(); posted.clear(); fetchedIds.clear()
        peerPosts.clear(); budget.clear(); fetchRecent.clear(); fetchBusy.clear()
        fetchedForContacts = 0
        // The callbacks are copied out and run after all state is cleared. runCatching keeps one
        // throwing callback from skipping the rest. Unlike elsewhere, done(null) runs here
        // directly, under the lock.
        val hs = handoffs.values.toList(); handoffs.clear(); asked.clear()
        lastFetch.clear(); fetchReqs.clear(); lastAnsweredS = null
        hs.forEach { runCatching { it.done(null) } }
    }

    /** Answers every waiting asker with status 2 and drops what is queued. */
    @Synchronized
    fun bridgeTurnedOff() {
        for (p in waiting.values) for ((peer, req) in p.askers) {
            io.send(peer, MeshM4.bPosted(req, 2))
        }
        // Queued ids leave the dedupe too, so the same note sent again later is admitted afresh
        // instead of being joined to a dead entry.
        waiting.keys.forEach { posted.remove(it) }
        waiting.clear(); fetchBusy.clear(); io.changed()
    }

    // MARK: a peer showed its capabilities

    @Synchronized
    fun onCaps(peerID: String, fingerprint: String, bits: Long) {
        val hadBridge = MeshM4.hasBridge(liveBits[peerID])
        liveBits[peerID] = bits; fps[peerID] = fingerprint.lowercase()
        if (MeshM4.hasBridge(bits) && !hadBridge) { io.changed()
            // forceFor ignores lastFetch, so a peer that just gained a bridge is asked at once.
            fetchPass(forceFor = setOf(peerID))
        } // re-hand the waiting ones
        // Handoffs that went to this peer are sent again now that it shows a bridge.
        if (MeshM4.hasBridge(bits)) for (h in handoffs.values.toList()) if (h.peer == peerID) reask(h, h.req)
        if (!MeshM4.hasBridge(bits) && hadBridge) io.changed()
    }

    @Synchronized
    fun peersNow(ids: Set<String>) {
        // Handoffs to vanished peers are not touched here; tick moves them on after 660 s.
        val gone = liveBits.keys - ids
        if (gone.isEmpty()) return
        liveBits.keys.removeAll(gone); fps.keys.removeAll(gone); peerMsgs.keys.removeAll(gone)
        lastFetch.keys.removeAll(gone); io.changed()
    }

    // MARK: the verb

    @Synchronized
    fun onMessage(peerID: String, fingerprint: String, typed: ByteArray) {
        val fp = fingerprint.lowercase()
        // Blocked or indirect peers are dropped before they count against the per-minute limit.
        if (io.isBlockedFingerprint(fp) || !io.isDirect(peerID)) return
        val now = nowS()
        // at most sixty messages per peer per minute
        val counter = peerMsgs.getOrPut(peerID) { ArrayDeque() }
        // The deque never holds more than 60 times, so this count tops out at 60. Undecodable
        // messages still use up the allowance, because decoding comes after.
        if (counter.count { now - it < 60 } >= 60) return
        counter.addLast(now)
        while (counter.size > 60) counter.removeFirst()
        val body = MeshM4.bDecode(typed) ?: return
        when (body) {
            is MeshM4.B.Post -> takePost(peerID, fp, body, now)
            is MeshM4.B.Posted -> posted(peerID, body)
            is MeshM4.B.Fetch -> fetch(peerID, fp, body, now)
            is MeshM4.B.Fetched -> fetched(peerID, body)
        }
    }

    // MARK: we carry a POST

    private val peerPosts = HashMap<String, ArrayDeque<Long>>()
    private val budget = ArrayDeque<Long>()

    private fun trimPosted(now: Long) {
        // Only settled entries expire after a day. An entry still in the air (null status) stays
        // until the 4096 cap evicts the oldest insertion, whatever its state.
        posted.entries.removeIf { now - it.value.second >= 86400 && it.value.first != null }
        while (posted.size > 4096) posted.remove(posted.keys.first())
        // The budget keeps only the last hour of queued posts, which is what postAdmit and
        // postedThisHour see.
        while (budget.isNotEmpty() && now - budget.first() >= 3600) budget.removeFirst()
    }

    private fun takePost(peerID: String, fp: String, x: MeshM4.B.Post, now: Long) {
        trimPosted(now)
        val check = MeshM4.postCheck(x.event, now)
        // only a post that checks ok and parses has an id
        val event = if (check == "ok") MeshM4.parseStrict(x.event) else null
        val id = event?.id
        val earlier = id?.let { posted[it] }?.let { MeshM4.Admit.Earlier(it.first) }
        val d = peerPosts[fp] ?: ArrayDeque()
        val verdict = MeshM4.postAdmit(live(), check,
            earlier, d.toList(), budget.toList(), waiting.size, now,
        )
        when (verdict) {
            is MeshM4.Admit.Answer -> io.send(peerID, MeshM4.bPosted(x.req, verdict.status))
            is MeshM4.Admit.Earlier -> verdict.status?.let {
                // A null earlier status means the same note is still in the air. The new asker
                // joins its askers so that settle answers it too. This relies on postAdmit giving
                // Earlier only when an id was found.
                io.send(peerID, MeshM4.bPosted(x.req, it)) } ?: waiting[id!!]?.askers?.add(peerID to x.req)
            MeshM4.Admit.Queued -> {
                val dq = peerPosts.getOrPut(fp) { ArrayDeque() }
                dq.addLast(now); while (dq.size > 20) dq.removeFirst()
                budget.addLast(now)
                posted[id!!] = null to now
                // The kind handed to relayPost is always 1059, whatever the event says.
                val p = Pending(id, x.event, 1059, now, mutableListOf(peerID to x.req))
                waiting[id] = p; io.changed()
                attempt(p)
            }
        }
    }

    /** One try at the relay; with no answer, another after 15 s, up to 600 s. */
    private fun attempt(p: Pending) {
        // A replaced or settled Pending, or one with a try already out, is left alone. This keeps
        // tick and the 15 s timer from posting the same note twice at once.
        if (waiting[p.id] != p || p.trying) return
        if (nowS() - p.at >= 600) {
            settle(p, 3); return
        }

        p.trying = true
        io.relayPost(p.json, p.id, p.kind) { status ->
            synchronized(this) {
                p.trying = false
                // It was settled, wiped or turned off while the request was out, so the late
                // status is ignored.
                if (waiting[p.id] != p) return@relayPost

                // Only a real status counts as the relay answering, and that time feeds live()
                // while offline.
                if (status != null) { lastRelayS = nowS()
                    settle(p, status) }
                else io.post(15000) { synchronized(this) { attempt(p) } }
            }
        }
    }

    private fun settle(p: Pending, status: Int) {
        waiting.remove(p.id); posted[p.id] = status to nowS()
        for ((peer, req) in p.askers) io.send(peer, MeshM4.bPosted(req, status))
        io.changed()
    }

    // MARK: we carry a FETCH

    private val fetchRecent = HashMap<String, ArrayDeque<Long>>()
    private val fetchBusy = HashSet<String>()

    private fun admitFetch(fp: String, now: Long): Boolean {
        val dq = fetchRecent[fp] ?: ArrayDeque()
        if (!MeshM4.fetchAdmit(live(),
                io.isVerified(fp),
                dq.toList(),
                fp in fetchBusy,
                now,
            )) return false
        val d = fetchRecent.getOrPut(fp) { ArrayDeque() }
        // Only the last 6 fetch times per fingerprint are kept for fetchAdmit.
        d.addLast(now); while (d.size > 6) d.removeFirst()
        // Busy until the relay query answers, or until bridgeTurnedOff clears it.
        fetchBusy.add(fp)
        return true
    }

    /** Queries the relays for the peer's keys and answers with the verified
     * wraps addressed to them, at most fifty, recorded. */
    private fun fetch(peerID: String, fp: String, x: MeshM4.B.Fetch, now: Long) {
        if (!admitFetch(fp, now)) return
        val filter = filter(1059, "#p", x.keys, x.since, 50)
        io.relayQuery(filter) { events ->
            synchronized(this) {
                fetchBusy.remove(fp)
                if (events != null) lastRelayS = nowS()
                val keys = x.keys.toSet()
                val picked = (events.orEmpty())
                    .mapNotNull {
                        // The size is measured in UTF-8 bytes, not characters.
                        val byteCount = it.toByteArray(Charsets.UTF_8).size
                        if (byteCount > 32000) return@mapNotNull null
                        val e = MeshM4.parseStrict(it) ?: return@mapNotNull null
                        // The relay's filter is not relied on. Each event must be kind 1059, carry
                        // a "p" tag naming one of the asked keys, and verify.
                        if (e.kind != 1059 || e.tags.none { tag -> tag.size >= 2 &&
                            tag[0] == "p" && tag[1] in keys
                        } || !Nostr.verify(e)
                        ) return@mapNotNull null
                        it
                    }
                    .take(50)
                picked.mapNotNull { s -> MeshM4.parseStrict(s)?.id }.forEach { fetchedIds.add(it) }
                while (fetchedIds.size > 4096) fetchedIds.remove(fetchedIds.first())
                // Counts wraps handed out, not requests served.
                fetchedForContacts += picked.size
                // an empty answer is one last frame with no event
                val frames = if (picked.isEmpty()) listOf(MeshM4.bFetched(x.req, true, ""))
                else picked.mapIndexed {
                        // Only the final frame carries last = true.
                        i, s -> MeshM4.bFetched(x.req, i == picked.size - 1, s)
                }

                sendSpaced(peerID, frames)
                io.changed()
            }
        }
    }

    private fun filter(kind: Int, tag: String, values: List<String>, since: Long, limit: Int): String {
        val j = buildJsonObject {
            put("kinds", JsonArray(listOf(JsonPrimitive(kind))))
            put(tag, JsonArray(values.map { JsonPrimitive(it) }))
            put("since", since)
            put("limit", limit)
        }
        return j.toString()
    }

    private fun sendSpaced(peerID: String, msgs: List<ByteArray>, i: Int = 0) {
        if (i >= msgs.size) return
        io.send(peerID, msgs[i])
        // Frames go 20 ms apart, each step under the lock again; 50 frames take about 980 ms.
        if (i + 1 < msgs.size) io.post(20) { synchronized(this) { sendSpaced(peerID, msgs, i + 1) } }
    }

    @Synchronized
    fun wasFetched(id: String) = fetchedIds.contains(id)

    var fetchedForContacts: Int = 0
        private set

    // MARK: we send through another's bridge

    private fun candidates(): List<MeshM4.Candidate> = liveBits.map { (id, bits) ->
        val fp = fps[id] ?: ""
        MeshM4.Candidate(id, io.isDirect(id), MeshM4.hasBridge(bits),
            io.isBlockedFingerprint(fp),
            fp.isNotEmpty() && io.isVerified(fp),
        )
    }

    @Synchronized
    fun canHandoff(): Boolean = MeshM4.bridgeCandidates(candidates(),
        io.sendMode(), emptySet(),
    ).isNotEmpty()

    @Synchronized
    fun handoff(wrapId: String, wrapJson: String, done: (Int?) -> Unit) =
        next(Handoff(wrapId, wrapJson, HashSet(), done))

    private fun next(h: Handoff) {
        // The previous peer/req is remembered first, so its late answer can still finish this
        // handoff.
        if (h.peer.isNotEmpty()) rememberAsked(h)
        val pick = MeshM4.bridgePick(
            MeshM4.bridgeCandidates(candidates(), io.sendMode(), h.tried),
            io.random(),
        )
        val peer = pick
        // With no candidate left, done(null) is posted rather than called under the lock.
        if (peer == null) return io.post(0) {
            h.done(null)
        }
        // tried only grows, so each peer is asked at most once per handoff.
        h.tried.add(peer); h.peer = peer; h.req = nextReq(); h.at = nowS()
        handoffs[h.req] = h
        val req = h.req
        io.send(peer, MeshM4.bPost(req, h.json))
        // Every re-ask (20, 60, 180, 420 s) falls before tick gives up at 660 s.
        REASK_S.forEach { s ->
            if (s < 660)
                io.post(s * 1000) {
                    synchronized(this) { reask(h, req) }
                }
        }
    }

    private fun reask(h: Handoff, req: Long) {
        // Identity check: once the handoff moved to another req, or ended, old timers do nothing.
        if (handoffs[req] !== h) return
        val s = fps[h.peer] ?: return
        if (io.isDirect(h.peer) && MeshM4.hasBridge(liveBits[h.peer]) &&
            !io.isBlockedFingerprint(s)
        ) io.send(h.peer, MeshM4.bPost(req, h.json))
    }

    private fun rememberAsked(h: Handoff) {
        val now = nowS()
        asked.entries.removeIf { now - it.value.at >= 1800 }
        // ">=" leaves room for the insert below, so the size stays at or under ASKED_MAX.
        while (asked.size >= ASKED_MAX) asked.remove(asked.keys.first())
        asked["${h.peer}/${h.req}"] = Asked(h.wrapId, now, h.done)
    }

    private fun posted(peerID: String, x: MeshM4.B.Posted) {
        val h = handoffs[x.req]
        if (h != null && h.peer == peerID) {
            handoffs.remove(x.req)
            // only 0 and 1 end the handoff, anything else tries the next peer
            if (x.status != 0 && x.status != 1) return next(h)
            // Forgets earlier asks for this wrap, so a late answer cannot call done a second time.
            asked.entries.removeIf { it.value.wrapId == h.wrapId }
            io.post(0) {
                h.done(x.status)
            }
            return
        }
        val a = asked["$peerID/${x.req}"] ?: return
        // Late failures are ignored; only a late 0 or 1 completes.
        if (x.status != 0 && x.status != 1) return
        asked.entries.removeIf { it.value.wrapId == a.wrapId }
        // Past 30 minutes the ask is dropped and done is not called.
        if (nowS() - a.at >= 1800) return

        // The live handoff of the same wrap ends too, so done runs once.
        handoffs.entries.removeIf { it.value.wrapId == a.wrapId }    // stop handing the same wrap elsewhere
        io.post(0) {
            a.done(x.status)
        }
    }

    // MARK: our own fetch bridge

    /** Asks each due bridge peer for the wraps addressed to our keys. */
    private fun fetchPass(forceFor: Set<String> = emptySet()) {
        val now = nowS()
        // Only 64-character keys, without repeats, at most four.
        val keys = io.myKeys().filter { it.length == 64 }.distinct()
            .take(4)
        if (keys.isEmpty()) return
        for ((id, bits) in liveBits) {
            val fp = fps[id] ?: continue
            val because = if (forceFor.contains(id)) null else lastFetch[id]
            if (!MeshM4.fetchDue(io.fetchOn(), io.chatOnline(), io.isVerified(fp),
                    MeshM4.hasBridge(bits), io.isDirect(id), because, now,
                )) continue
            lastFetch[id] = now
            // Only the 16 newest fetch requests are kept; frames answering older ones are ignored
            // by fetched.
            val req = nextReq(); fetchReqs[req] = id
            while (fetchReqs.size > 16) fetchReqs.remove(fetchReqs.keys.first())
            io.send(id, MeshM4.bFetch(req, MeshM4.fetchSince(now, lastAnsweredS),
                keys)
            )
        }
    }

    private fun fetched(peerID: String, x: MeshM4.B.Fetched) {
        //not ours, so not ours to act on
        if (fetchReqs[x.req] != peerID) return
        //only a strictly parsed kind 1059 is handed through
        if (x.event.isNotEmpty()) {
            val e = MeshM4.parseStrict(x.event)
            if (e != null && e.kind == 1059) { io.deliverWraps(listOf(x.event))
            }
        }
        if (x.last) {
            // lastAnsweredS moves only on a final frame, and it sets the next fetchSince.
            fetchReqs.remove(x.req); lastAnsweredS = nowS()
        }
    }

    // MARK: on the timer

    @Synchronized
    fun tick() {
        val now = nowS()
        trimPosted(now)

        // a handoff whose answer never came goes to the next peer
        val stale = handoffs.values.filter { now - it.at >= 660 }.toList()
        for (h in stale) { handoffs.remove(h.req)
            next(h)
        }
        // what no relay took goes back as status 3
        for (p in waiting.values.toList()) if (now - p.at >= 600 && !p.trying)
            settle(p, 3)
        fetchPass()
    }

    /**
     * Wraps at 2^32, so 0xFFFFFFFF is followed by 0, and a request number always fits in 32 bits.
     */
    private fun nextReq(): Long { reqSeq = (reqSeq + 1) and 0xFFFFFFFFL
        return reqSeq
    }

    /**
     * floorDiv rounds toward minus infinity, so -1 ms becomes -1 s, not 0.
     */
    private fun nowS(): Long = java.lang.Math.floorDiv(io.now(), 1000L)

    companion object {
        const val LATE_S = 1800L
        private const val ASKED_MAX = 256

        // delays of the re-asks after a handoff, in seconds
        val REASK_S = longArrayOf(20, 60, 180, 420)
    }
}
