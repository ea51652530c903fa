package com.dalvitor.pyblock.data.mesh

import java.io.IOException

/**
 * The Mesh Chain Hint, phone side: an advisory header extension past the
 * verified tip, learned from mesh peers. The pure rules ([`MeshM4`]) sit
 * apart.
 *
 * **Advisory:** the mesh is forgeable, so only a **Direct** (one-hop)
 * peer is ever asked or answered, and the extension lives only in
 * memory; [wipe] drops it.
 *
 * **State:** the extension is `extRaw`, forked at `extBase` (the
 * verified tip it hangs off), hashes parallel for linkage. `extBase`
 * follows the verified tip as it moves ([reconcile]).
 *
 * **Lifecycle:** tips advertise the best height to Direct peers when one
 * is due or 60 s after our own last tip; gets are planned by
 * `MeshM4.planGet`, one outstanding at a time; every received window is
 * headers-accepted and `extTake` linkage-checked against our hashes.
 *
 * Public entry points synchronise on this instance. Sends and the clock
 * ride the injected [Io].
 */
class MeshChainHint(private val io: Io) {

    /**
     * Port back to the host: sending, direct-peer identity, the verified
     * chain, and time. [now] is the host's clock in milliseconds.
     */
    interface Io {
        fun send(peerID: String, typed: ByteArray)
        fun isDirect(peerID: String): Boolean
        fun verifiedTip(): Long
        fun verifiedRaw(height: Long): ByteArray?
        fun lowest(): Long
        fun now(): Long

        /** A timestamp for a height whose header neither the verified
         *  chain nor the hint holds, if the host knows one. */
        fun firstTime(height: Long): Long? = null
        fun changed() {}
    }

    private val peers = HashMap<String, Peer>()
    // Peers whose caps advertise headers, oldest dropped past 256.
    private val btcPeers = linkedSetOf<String>()

    // The extension: headers hanging off `extBase`, hashes parallel.
    private var extBase: Long = -1
    private val extRaw = ArrayList<ByteArray>()
    private val extHash = ArrayList<String>()

    private var inFlight: InFlight? = null

    // Settings state. The trace is an in-memory ring of the last 40
    // notes; nothing persists.
    private var seenAtS: Long? = null
    var taken: Int = 0
        private set
    internal val trace = ArrayDeque<String>()
    /**
     * floorDiv rounds toward negative infinity: -1 ms becomes -1 s, not 0.
     */
    private fun nowS() = Math.floorDiv(io.now(), 1000L)
    private fun note(s: String) {
        trace.addLast(s)
        while (trace.size > 40) trace.removeFirst()
    }

    private class Peer {
        var live: Boolean = false
        var claimed: Long? = null
        val gets: ArrayDeque<Long> = ArrayDeque()
        var ignoredUntil: Long = 0
        var tipSentHeight: Long? = null
        var tipSentAt: Long? = null
        var rebaseTried: Boolean = false
    }

    private class InFlight(
        val peer: String, val from: Long, val count: Int,
        val at: Long, val rebase: Boolean,
    )

    /**
     * Keep the fork aligned with the verified tip: when it moves, keep
     * only the extension headers that `MeshM4.extReconcile` says still
     * stand above the new tip; with no extension, just re-base on the
     * tip. Called at every entry.
     */
    private fun reconcile() {
        val tip = io.verifiedTip()
        if (extBase == tip) return
        /**
         * extBase below zero marks a wiped state. The first reconcile after it simply re-bases on
         * the tip.
         */
        if (extRaw.isEmpty() || extBase < 0) {
            extBase = tip
            extRaw.clear(); extHash.clear()
            return
        }
        val verifiedHash = io.verifiedRaw(tip)?.let(BtcHeaders::blockHash)
        val n = MeshM4.extReconcile(extBase, extHash.toList(), tip, verifiedHash).size
        /**
         * Only the topmost n headers survive, and the matching hashes are trimmed the same way, so
         * extRaw and extHash stay index-aligned.
         */
        val keepRaw = extRaw.takeLast(n)
        val keepHash = extHash.takeLast(n)
        extRaw.clear(); extHash.clear()
        extRaw.addAll(keepRaw); extHash.addAll(keepHash)
        extBase = tip
        // With nothing left of the hinted segment, its receipt stamp goes too.
        if (n == 0) seenAtS = null
        io.changed()
    }

    /**
     * The top height: extBase 100 with 3 extension headers gives 103. After wipe it is -1 until
     * the next reconcile re-bases.
     */
    private val best: Long get() = extBase + extRaw.size
    private fun rawAt(h: Long): ByteArray? =
        if (h <= extBase) io.verifiedRaw(h) else extRaw.getOrNull((h - extBase - 1).toInt())
    private fun hashAt(h: Long): String? =
        if (h <= extBase) io.verifiedRaw(h)?.let(BtcHeaders::blockHash) else extHash.getOrNull((h - extBase - 1).toInt())

    // --- read model for Settings ------------------------------------

    /** The hint's live extension top, or null when the hint holds nothing. */
    val hintHeight: Long? @Synchronized get() { reconcile(); return if (extRaw.isEmpty()) null else best }
    /** Seconds on the host clock when a window was last taken, or null
     *  when the hint holds nothing. */
    val hintSeenAtS: Long? @Synchronized get() { reconcile(); return if (extRaw.isEmpty()) null else seenAtS }
    /** The verified tip plus the extension. */
    val bestHeight: Long @Synchronized get() { reconcile(); return best }
    /** Number of extension headers held above the verified tip. */
    @Synchronized
    fun extensionSize(): Int { reconcile(); return extRaw.size }

    /** Drop the extension, peers and claims. */
    @Synchronized
    fun wipe() {
        peers.clear(); btcPeers.clear(); inFlight = null
        extRaw.clear(); extHash.clear(); extBase = -1
        // The receipts leave with the state they describe.
        seenAtS = null; taken = 0
        io.changed()
    }

    // --- host drive --------------------------------------------------

    @Synchronized
    fun onCaps(peerID: String, bits: Long) {
        reconcile()
        val p = peers.getOrPut(peerID) { Peer() }
        p.live = MeshM4.hasHeaders(bits)
        if (p.live) btcPeers.add(peerID) else btcPeers.remove(peerID)
        // Eviction follows first insertion. Re-adding a present id does not refresh its place.
        while (btcPeers.size > 256) btcPeers.remove(btcPeers.first())
        if (p.live && io.isDirect(peerID)) sendTip(peerID, p) // live direct channel: advertise at once
    }

    /** The host's active peer set: claims of other peers are dropped, and
     *  so is a pending get to a peer no longer present. */
    @Synchronized
    fun peersNow(ids: Set<String>) {
        peers.keys.retainAll(ids)
        val g = inFlight
        // Clearing the pending get when its peer leaves lets tick plan a new one.
        if (g == null || g.peer !in ids) inFlight = null
    }

    private fun sendTip(peerID: String, p: Peer) {
        // With no hash at best, no tip goes out and tipSentAt stays as it was.
        val hash = hashAt(best) ?: return
        p.tipSentHeight = best
        p.tipSentAt = nowS()
        io.send(peerID, MeshM4.hTip(best, hash))
    }

    @Synchronized
    @Throws(IOException::class)
    fun onMessage(peerID: String, typed: ByteArray) {
        // Only Direct peers that advertised headers are heard.
        if (!io.isDirect(peerID) || peerID !in btcPeers) return
        reconcile()
        val now = nowS()
        // A peer pruned by peersNow but still in btcPeers comes back here already marked live.
        val p = peers.getOrPut(peerID) { Peer().apply { live = true } }
        val m = MeshM4.hDecode(typed) ?: return // undecodable: ignored
        note("${m::class.java.simpleName} from ${peerID.take(4)} best=$best")
        when (m) {
            is MeshM4.H.Tip -> {
                // During a cooldown the peer's claim is not updated, and maybeGet also declines.
                if (now >= p.ignoredUntil) p.claimed = m.height
                maybeGet(peerID, p, now)
            }
            is MeshM4.H.Get -> {
                if (!MeshM4.getAllowed(p.gets.toList(), now)) return
                p.gets.addLast(now)
                // Only the last 6 get times are kept for getAllowed's rate check.
                while (p.gets.size > 6) p.gets.removeFirst()
                val n = MeshM4.serve(io.lowest(), best, m.from, m.count)
                if (n <= 0) return
                // The return exits onMessage, so if any height in the range is missing, nothing is
                // sent.
                val window = (0 until n).map { rawAt(m.from + it) ?: return }
                io.send(peerID, MeshM4.hHeaders(m.from, window))
            }
            is MeshM4.H.Headers -> take(peerID, p, m, now)
        }
    }

    private fun take(peerID: String, p: Peer, x: MeshM4.H.Headers, now: Long) {
        val g = inFlight
        // Only the pending get's own answer counts: same peer, same start, no more headers than
        // asked for, and within 30 s.
        if (g == null || g.peer != peerID || g.from != x.from
            || x.headers.size > g.count || now - g.at > 30L
        ) return
        // The slot is freed before judging, so a rejected window still leaves room for the next
        // get.
        inFlight = null
        val anchor = if (x.from - 1 <= best) rawAt(x.from - 1) else null
        val verdict = MeshM4.headersAccept(anchor, x.from - 1, x.from, x.headers) { h ->
            // Timestamps for the accept rules: the held header first,
            // else the host's fallback.
            rawAt(h)?.let(BtcHeaders::time) ?: io.firstTime(h)
        }
        note("headers ${x.from}+${x.headers.size}: $verdict")
        if (verdict != "ok") {
            // A link failure may mean the peer is on another branch: one
            // rebase try per peer, otherwise a cooldown.
            if (verdict == "link" && extRaw.isNotEmpty() && !p.rebaseTried && !g.rebase) {
                // This is set before the claim and plan checks, so the single rebase try is spent
                // even when no get results.
                p.rebaseTried = true
                val claim = p.claimed ?: return
                val r = MeshM4.planGet(extBase, best, claim, true) ?: return
                get(peerID, r, now, fromTop = true)
            } else {
                p.ignoredUntil = now + 600L
            }
            return
        }
        // A window starting at or below the fork point cannot extend the hint, so the peer is put
        // on cooldown.
        if (x.from <= extBase) {
            p.ignoredUntil = now + 600L; return
        }
        val r = MeshM4.extTake(extBase, extHash.toList(), x.from, x.headers.map(BtcHeaders::blockHash))
        if (r.first != "ok") return // incoherent across requests: drop, no cooldown
        val update = r.second
        // The window replaces everything from x.from upward. With extBase 100 and x.from 102, cut
        // is 1, so only the header at 101 is kept.
        val cut = (x.from - extBase - 1).toInt()
        extRaw.subList(cut, extRaw.size).clear()
        extRaw.addAll(x.headers)
        // The whole hash list is swapped for extTake's result, while extRaw is truncated and
        // appended. Both lists must end up the same length.
        extHash.clear(); extHash.addAll(update)
        seenAtS = now
        taken++
        p.rebaseTried = false // progress: the claim may be walkable again
        io.changed()
        maybeGet(peerID, p, now)
    }

    /** A get outstanding for more than 30 s puts its peer on a cooldown
     *  and drops its claim. True while a live get is pending. */
    private fun expire(now: Long): Boolean {
        val g = inFlight ?: return false
        if (now - g.at <= 30L) return true
        inFlight = null
        peers[g.peer]?.let {
            it.ignoredUntil = now + 600L
            it.claimed = null
        }
        return false
    }

    private fun maybeGet(peerID: String, p: Peer, now: Long) {
        // A live pending get blocks any new one, which keeps a single get outstanding.
        if (expire(now) || now < p.ignoredUntil) return
        val claim = p.claimed ?: return
        val r = MeshM4.planGet(extBase, best, claim, false) ?: return
        get(peerID, r, now, fromTop = false)
    }

    private fun get(peerID: String, g: Pair<Long, Int>, now: Long, fromTop: Boolean) {
        // A rebase get is flagged here, so a later link failure on it goes to cooldown instead of
        // another rebase.
        inFlight = InFlight(peerID, g.first, g.second, now, fromTop)
        note("GET ${g.first}+${g.second} to ${peerID.take(4)}")
        io.send(peerID, MeshM4.hGet(g.first, g.second))
    }

    /** The verified tip moved: realign the extension. */
    @Synchronized
    fun verifiedMoved() { reconcile() }

    /**
     * The periodic tick: reconcile; expire a stale get; announce the tip
     * to live Direct peers when due; then, with no get pending, try the
     * Direct peers in id order until one get goes out.
     */
    @Synchronized
    fun tick() {
        reconcile()
        val now = nowS()
        expire(now)
        for ((id, p) in peers.toList()) {
            if (!p.live || !io.isDirect(id)) continue
            // Peers already claiming our height only get a tip when one is due.
            val claimBehind = p.claimed?.let { it < best } ?: true
            if (!MeshM4.tipDue(p.tipSentHeight, p.tipSentAt, best, now) &&
                !(claimBehind && now - (p.tipSentAt ?: 0) >= 60L)
            ) continue
            sendTip(id, p)
        }
        if (inFlight != null) return
        // Id order makes the choice of peer deterministic. The loop stops at the first get sent.
        for ((id, p) in peers.toList().sortedBy { it.first }) {
            if (!io.isDirect(id)) continue
            maybeGet(id, p, now)
            if (inFlight != null) return
        }
    }
}
