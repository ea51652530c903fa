package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.wallet.RawTx
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Session-only pay-request state. Outgoing [mine] and incoming [heard]
 * live in memory only; [wipe] clears all of it.
 */
object MeshPayRequests {

    enum class Phase { WAITING, PAID, BROADCAST }

    data class Heard(val peer: String, val req: MeshTxWire.Ctl.PayReq, val contact: MeshContacts.Contact)

    /**
     * The request this device has open. `knownTxids` are the wallet's known
     * txids captured at open.
     */
    data class Mine(
        val id: String,
        val address: String,
        val amt: Long,
        val memo: String,
        val exp: Long,
        val phase: Phase = Phase.WAITING,
        val txid: String? = null,
        val announcedTo: Set<String> = emptySet(),
        val lastFullAnnounceMs: Long = 0,
        val createdAt: Long = System.currentTimeMillis() / 1000,
        val knownTxids: Set<String> = emptySet()
    )

    private val _mine = MutableStateFlow<Mine?>(null)
    val mine = _mine.asStateFlow()
    private val _heard = MutableStateFlow<List<Heard>>(emptyList())
    val heard = _heard.asStateFlow()
    /** id → exp of incoming requests hidden by the contact decision;
     *  [wipe] and [cancelled] clear it. */
    private val _hidden = MutableStateFlow<Map<String, Long>>(emptyMap())
    val hidden = _hidden.asStateFlow()

    const val PER_PEER = 5

    /** Default lifetime of an opened request, in seconds. */
    const val TTL_SEC = 900L

    /** How long before the request's creation a payment may have been first
     *  seen and still count as new for it. */
    const val NEW_SLACK_SEC = 120L

    /**
     * Once this much time has passed since the last full announce, the
     * request is sent again to every reachable peer; in between, only peers
     * it was not yet announced to are targeted.
     */
    const val REANNOUNCE_MS = 60_000L

    /** (peers already announced to that are still in reach, lastFullAnnounceMs)
     *  for one tick. A full announce starts with an empty set. */
    fun announcePlan(
        announced: Set<String>, inReach: Collection<String>, nowMs: Long, lastFullMs: Long
    ): Pair<Set<String>, Long> {
        // With lastFullMs=0 and nowMs=60_000 the tick is full, so targets is empty and 60_000 is
        // returned; at nowMs=30_000 targets is announced ∩ inReach, so peers out of reach drop
        // out.
        val full = nowMs - lastFullMs >= REANNOUNCE_MS
        val base = if (full) emptySet() else announced
        val targets = base intersect inReach.toSet()
        return targets to (if (full) nowMs else lastFullMs)
    }

    /** A tx is new for a request only if it was not known before and was first
     *  seen no earlier than [NEW_SLACK_SEC] before the request was created. */
    fun isNewForRequest(knownBefore: Boolean, firstSeen: Long?, createdAt: Long): Boolean =
        !knownBefore && firstSeen != null && firstSeen > 0 &&
                firstSeen >= createdAt - NEW_SLACK_SEC

    /** Open an outgoing request, replacing any previous one. Null without a
     *  receive address. */
    suspend fun open(ctx: Context, amt: Long, memo: String, ttlSec: Long = TTL_SEC): Mine? {
        val addr = MeshWallet.receiveAddress(ctx) ?: return null
        // Cancelling first sends the old request's peers a cancel before its id is replaced.
        cancel()
        val now = System.currentTimeMillis() / 1000
        val m = Mine(
            MeshTxWire.newNonce(), addr, amt, memo.take(80),
            now + ttlSec.coerceIn(60L, 3540L),
            createdAt = now, knownTxids = MeshWallet.knownTxids(ctx)
        )
        _mine.value = m
        tick(System.currentTimeMillis())
        // Read back after tick so the returned value carries the announce it just recorded.
        return _mine.value
    }

    /** Drop the open request and send a cancel to every peer it was announced to. */
    fun cancel() {
        val m = _mine.value ?: return
        _mine.value = null
        m.announcedTo.forEach { Mesh.sendControl(it, MeshTxWire.payReqCancel(m.id)) }
    }

    /** Cancel an expired request, or announce a waiting one to verified
     *  control peers. */
    fun tick(nowMs: Long) {
        val m = _mine.value ?: return
        // Only a WAITING request expires; PAID and BROADCAST stay until cancel or wipe.
        if (m.phase == Phase.WAITING && m.exp <= nowMs / 1000) { cancel(); return }
        if (m.phase != Phase.WAITING || !Mesh.running) return
        val reachable = MeshContacts.onlyVerified(Mesh.controlPeers()) {
            MeshContacts.contactForPeer(it) != null
        }
        val (targets, lastFull) = announcePlan(m.announcedTo, reachable, nowMs, m.lastFullAnnounceMs)
        // On a full tick targets is empty, so every reachable peer is sent the request again.
        val recipients = reachable.filter { it !in targets }
        val wire = MeshTxWire.payReq(m.id, m.address, m.amt, Mesh.nickname(), m.memo, m.exp)
        // Record only what actually left. The CAS only touches the same
        // request, so a cancel()/wipe() landing mid-flight is not undone.
        val sent = recipients.filter { Mesh.sendControl(it, wire) }
        _mine.update { cur ->
            if (cur?.id != m.id) cur else cur.copy(
                announcedTo = targets + sent, lastFullAnnounceMs = lastFull
            )
        }
    }

    /** True if the outputs pay the open request in full. */
    fun paysMine(outputs: List<RawTx.Out>, scriptOf: (String) -> String? = { MeshWallet.scriptHex(it) }): Boolean =
        _mine.value?.let { pays(it, outputs, scriptOf) } ?: false

    /** Pure form of [paysMine]; script matching is case-insensitive. */
    fun pays(m: Mine, outputs: List<RawTx.Out>, scriptOf: (String) -> String?): Boolean {
        val want = scriptOf(m.address)?.lowercase() ?: return false
        var total = 0L
        for (o in outputs) {
            if (o.scriptHex.lowercase() == want) {
                // The cap check is written as a subtraction so the running total never overflows
                // Long; one negative or oversized matching output rejects the whole payment.
                if (o.value < 0 || o.value > 2_100_000_000_000_000L - total) return false
                total += o.value
            }
        }
        // total > 0 means a request for zero or less still needs a real matching output.
        return total > 0 && total >= m.amt
    }

    /** State-machine core of [notePaid]. */
    fun nextPhase(phase: Phase, pays: Boolean, onNetwork: Boolean): Phase? =
        when {
            !pays -> null
            phase == Phase.WAITING -> if (onNetwork) Phase.BROADCAST else Phase.PAID
            phase == Phase.PAID && onNetwork -> Phase.BROADCAST
            else -> null
        }

    internal fun setMineForTest(m: Mine?) { _mine.value = m }

    /**
     * Advance the open request when [txid] pays it. Every transition needs
     * [isNew]. A PAID request only moves on for the same txid it was credited
     * with. Announced peers then get a cancel.
     */
    fun notePaid(txid: String, outputs: List<RawTx.Out>, onNetwork: Boolean, isNew: Boolean,
                 scriptOf: (String) -> String? = { MeshWallet.scriptHex(it) }): Boolean {
        val m = _mine.value ?: return false
        // isNew is folded into pays, so a tx seen before the request never moves any phase.
        val next = nextPhase(m.phase, pays(m, outputs, scriptOf) && isNew, onNetwork) ?: return false
        // Checked after nextPhase, so a second, different txid paying a PAID request returns false
        // and leaves txid unchanged.
        if (m.phase == Phase.PAID && !m.txid.equals(txid, ignoreCase = true)) return false
        _mine.value = m.copy(phase = next, txid = txid)
        // Cancels go to the peers the request had been announced to before this update.
        m.announcedTo.forEach { Mesh.sendControl(it, MeshTxWire.payReqCancel(m.id)) }
        return true
    }

    fun received(peer: String, r: MeshTxWire.Ctl.PayReq) {
        if (Mesh.isBlockedPeer(peer)) return
        val observed = System.currentTimeMillis() / 1000
        if (!MeshTxWire.validPayReq(r, observed)) return
        when (val d = MeshContacts.payReqDecision(MeshContacts.contactForPeer(peer))) {
            is MeshContacts.Decision.Accept -> _heard.update {
                merged(it, Heard(peer, r, d.contact), observed)
            }
            MeshContacts.Decision.Hide -> _hidden.update { m ->
                val pruned = m.filterValues { it > observed } + (r.id to r.exp)
                // Over 64 entries, the ones expiring soonest are dropped, which can include the
                // one just added.
                if (pruned.size > 64) pruned.entries.sortedBy { it.value }.takeLast(64)
                    .associate { it.key to it.value }
                else pruned
            }
        }
    }

    /** Number of hidden requests that have not expired yet. */
    fun hiddenCount(map: Map<String, Long>, nowSec: Long = System.currentTimeMillis() / 1000): Int =
        if (map.isEmpty()) 0 else map.count { it.value > nowSec }

    /** Drop expired and same-id rows, then cap requests per peer at [PER_PEER]. */
    fun merged(list: List<Heard>, h: Heard, nowSec: Long): List<Heard> {
        // A same-id row is dropped whatever peer sent it, so a re-sent request replaces its old
        // row instead of counting toward the cap.
        val kept = list.filter { it.req.exp > nowSec && it.req.id != h.req.id }
        // At PER_PEER rows from this peer the new request is discarded, not swapped in.
        return if (kept.count { it.peer == h.peer } >= PER_PEER) kept else kept + h
    }

    /** Same author + exact request id only. */
    fun cancelled(peer: String, id: String) {
        _heard.update { it.filterNot { h -> h.peer == peer && h.req.id == id } }
        _hidden.update { it - id }
    }

    fun live(nowSec: Long = System.currentTimeMillis() / 1000) =
        _heard.value.filter { it.req.exp > nowSec }

    fun wipe() {
        _mine.value = null; _heard.value = emptyList(); _hidden.value = emptyMap()
    }

    /** Drop every heard request with this id. */
    fun forget(id: String) =
        _heard.update { hs -> hs.filter { it.req.id != id } }
}
