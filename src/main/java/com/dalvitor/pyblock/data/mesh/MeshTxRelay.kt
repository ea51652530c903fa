package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.AppStrings
import com.dalvitor.pyblock.data.store.SealedFile
import com.dalvitor.pyblock.data.wallet.RawTx
import com.dalvitor.pyblock.push.PushNotifier
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Relays signed transactions over the mesh: holds copies carried for peers
 * until they can be pushed to the network, forwards unpushed ones to nearby
 * peers, hands our own pending outbox txs to peers in range, and answers
 * address requests from contacts.
 */
object MeshTxRelay {

    /** A signed transaction carried for a peer, persisted in a sealed file.
     *  [status] moves from queued to broadcast or rejected. */
    @Serializable
    data class Carried(
        val txid: String,
        val hex: String,
        val from: String,
        val at: Long,
        /** queued | broadcast | rejected */
        val status: String = "queued",
        /** Satoshis the tx pays to our own scripts. */
        val toUs: Long = 0L,
        /** When the status last changed to a verdict. */
        val settledAt: Long? = null,
        /** Peers we forwarded the tx to, with the time of the forward. */
        val fwd: Map<String, Long> = emptyMap(),
        /** Peers known to hold the bytes; never forwarded to. */
        val knows: Set<String> = emptySet(),
        /** The network accepted the push. */
        val chainSeen: Boolean = false,
        /** Hops the tx travelled before reaching us. */
        val hop: Int = 0,
        /** The sender was a contact when we took the copy. */
        val vouched: Boolean = false,
        /** Hop count reported along with the broadcast ack. */
        val pubHops: Int? = null,
        /** Peer to receive the delivery receipt (hop 0 from a contact, paying us). */
        val receiptTo: String? = null,
        /** Last receipt sent: "seen" or "conf". */
        val receiptSent: String? = null,
    ) {
        /** Pays us and came from a contact. */
        val `protected`: Boolean get() = toUs > 0 && vouched
        /** Seen on chain or rejected. */
        val settled: Boolean get() = chainSeen || status == "rejected"
        /** Still queued for a push. */
        val pending: Boolean get() = status == "queued"
        /** Neither rejected nor seen on chain. */
        val unsettled: Boolean get() = status != "rejected" && !chainSeen
    }

    /** An address request from a contact awaiting approval; held in memory only. */
    data class AddrAsk(val peer: String, val nickname: String, val nonce: String)

    /** Delivery progress of one of our own txs as reported back over the mesh. */
    data class Journey(
        val hops: Int? = null,
        val published: Boolean = false,
        /** Peer that sent the delivery receipt. */
        val receiptFrom: String? = null,
        val receipt: String? = null,
        val receiptHeight: Long? = null,
        val receiptAt: Long = 0L,
    )

    const val BUSY = "busy"
    const val FANOUT = 3
    const val PER_PEER_HOUR = 10
    const val QUEUE_CAP = 50
    /**
     * 600,000 ms = 10 minutes before the same tx is sent again to the same peer.
     */
    const val RESEND_MS = 600_000L
    /**
     * 3,600,000 ms = 1 hour.
     */
    const val SETTLED_KEEP_MS = 3_600_000L
    /**
     * 604,800,000 ms = 7 days.
     */
    const val TTL_MS = 604_800_000L

    private const val QUEUE_FILE = "mesh_relay_queue.v1"
    private const val QUEUE_ALIAS = "pyblock_mesh_relay_v1"
    private const val PREFS = "pyblock_mesh"
    private const val K_AUTO_ADDR = "answer_address_requests"

    @Volatile private var appCtx: Context? = null
    @Volatile private var file: SealedFile? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Unknown keys in the stored file are skipped instead of failing the whole load. Defaults are
     * written out, so every field is stored explicitly.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val _carried = MutableStateFlow<List<Carried>>(emptyList())
    val carried: StateFlow<List<Carried>> = _carried.asStateFlow()

    /** Unsettled carried txs that pay us. */
    val incoming: List<Carried>
        get() = _carried.value.filter { it.unsettled && it.toUs > 0 }

    private val _asks = MutableStateFlow<List<AddrAsk>>(emptyList())
    val asks: StateFlow<List<AddrAsk>> = _asks.asStateFlow()

    /** Address answers by nonce: nonce → (responder peer, address). */
    private val _answers = MutableStateFlow<Map<String, Pair<String, String>>>(emptyMap())
    val answers: StateFlow<Map<String, Pair<String, String>>> = _answers.asStateFlow()

    /** Nonces we sent, with the peer each went to: an answer is accepted
     *  once, and only from that peer. */
    private val myRequests = HashMap<String, String>()

    /** Addresses handed to us, with the peer that shared each one. */
    private val answeredBy = HashMap<String, String>()

    /** Per-peer times of accepted relays within the last hour. */
    private val recentByPeer = HashMap<String, ArrayDeque<Long>>()

    private val _journeys = MutableStateFlow<Map<String, Journey>>(emptyMap())
    val journeys: StateFlow<Map<String, Journey>> = _journeys.asStateFlow()

    /** Waits before each first-seen lookup. */
    private val FIRST_SEEN_WAITS_MS = longArrayOf(0L, 3_000L, 5_000L)

    /** Updates the journey of [id], keeping at most 200 entries. */
    private fun journey(id: String, f: (Journey) -> Journey) =
        _journeys.update { m ->
            val out = m + (id to f(m[id] ?: Journey()))
            // Once past 200 entries, only the 200 with the highest ids in string order are kept.
            // Eviction goes by id order, not by age, so a new journey whose id sorts low can be
            // dropped at once.
            if (out.size <= 200) out else out.entries.sortedBy { it.key }.takeLast(200)
                .associate { (k, v) -> k to v }
        }

    /** A receipt counts only from a verified peer we handed the tx to. */
    fun receiptAccepted(
        txid: String,
        peer: String,
        sentTo: Set<String>,
        verified: Boolean,
    ): Boolean = verified && peer in sentTo

    fun peerFor(address: String): String? =
        synchronized(answeredBy) { answeredBy[address.trim()] }

    fun notePayTarget(address: String, peer: String) {
        synchronized(answeredBy) { answeredBy[address.trim()] = peer }
    }

    /** Answers are single-use: drops the answer for [nonce]. */
    fun consumeAnswer(nonce: String) =
        _answers.update { it - nonce }

    // ----- lifecycle -------------------------------------------------------

    fun init(ctx: Context) {
        // file is assigned last. Once the unlocked check sees it non-null, the loaded list and
        // appCtx are already in place.
        if (file != null) return
        synchronized(this) {
            if (file != null) return
            val f = SealedFile(ctx, QUEUE_FILE, QUEUE_ALIAS)
            val wallTime = System.currentTimeMillis()
            // A missing or undecodable file yields an empty queue instead of failing init.
            val loaded = f.read()?.let {
                runCatching {
                    json.decodeFromString(ListSerializer(Carried.serializer()), String(it))
                }.getOrNull()
            }.orEmpty()
            // On load, copies past retention and copies not on our chain are dropped. The dropped
            // state is written back on the next persist.
            _carried.value = loaded.filter { keepNow(it, wallTime) && MeshTxWire.ourChain(it.hex) }
            appCtx = ctx.applicationContext
            file = f
        }
    }

    /** Clears all state and destroys the queue file and its key; returns the
     *  number of parts that could not be destroyed. */
    fun wipe(ctx: Context): Int {
        _carried.value = emptyList()
        _asks.value = emptyList()
        _answers.value = emptyMap()
        _journeys.value = emptyMap()
        synchronized(myRequests) { myRequests.clear() }
        synchronized(answeredBy) { answeredBy.clear() }
        synchronized(recentByPeer) { recentByPeer.clear() }
        // This works before init by opening the sealed file directly.
        val f = file ?: SealedFile(ctx, QUEUE_FILE, QUEUE_ALIAS)
        runCatching { f.wipe() }
        // The queue file and its .tmp sibling each add one on a failed destroy, and the key alias
        // adds one more, so the result is 0 to 3.
        val fileFailures = listOf(QUEUE_FILE, "$QUEUE_FILE.tmp").count { name ->
            !MeshWipe.destroyFile(File(ctx.applicationContext.noBackupFilesDir, name))
        }
        val keyFailed = !MeshKeys.deleteAlias(QUEUE_ALIAS)
        return fileFailures + if (keyFailed) 1 else 0
    }

    /** Test seam: replaces the carried list directly, without persisting. */
    internal fun setCarriedForTest(entries: List<Carried>) {
        _carried.value = entries
    }

    private fun persist() {
        // Before init there is no file, and this does nothing.
        file?.write(
            json.encodeToString(
                ListSerializer(Carried.serializer()), _carried.value,
            ).toByteArray(),
        )
    }

    /** Peers to forward a carried tx to while offline: only vouched, queued
     *  copies not seen on chain, within the hop and size caps, and never to
     *  the source, to a peer that holds it, or to one forwarded to within
     *  [RESEND_MS]. */
    fun forwardPlan(
        c: Carried,
        near: List<String>,
        now: Long,
        online: Boolean,
    ): List<String> {
        // Forwarding happens only while offline. Pushing to the network takes precedence, and tick
        // always passes online = false for copies that got no verdict.
        if (online || !c.vouched || !c.pending || c.chainSeen) return emptyList()
        // A copy already at hop 6 is never forwarded, so forwarded relays carry a hop of at most
        // 6.
        if (c.hop + 1 > 6 || !MeshM0.fitsMesh(c.hex.length)) return emptyList()
        return near.filter { p ->
            p != c.from &&
            p !in c.knows &&
            c.fwd[p].let { it == null || now - it >= RESEND_MS }
        }
    }

    /** Retention check; a settled copy is judged from its settlement time. */
    fun keep(c: Carried, now: Long): Boolean =
        MeshEvict.txKeep(c.at, if (c.settled) c.settledAt ?: now else null, now)

    /** Retention plus the limit for unvouched, unsettled copies. */
    fun keepNow(c: Carried, now: Long): Boolean =
        keep(c, now) && (c.vouched || c.settled || MeshHardening.txUnvouchedKeep(c.at, now))

    /** Admission decision for [e]: the new list, or null when refused. */
    fun admit(list: List<Carried>, e: Carried, cap: Int = QUEUE_CAP): List<Carried>? {
        // Slots are built in list order, so an Evict index names the matching entry in list.
        val slots = list.map {
            MeshEvict.TxSlot(it.at, it.`protected`, it.settled)
        }
        return when (val decision = MeshEvict.txAdmit(slots, cap)) {
            MeshEvict.Admit.Room -> list + e
            is MeshEvict.Admit.Evict -> list.filterIndexed { index, _ -> index != decision.index } + e
            MeshEvict.Admit.Refuse -> null
        }
    }

    /** True while fewer than [perHour] of [recent] fall within the last hour. */
    fun allowed(recent: List<Long>, now: Long, perHour: Int = PER_PEER_HOUR): Boolean =
        recent.count { now - it < 60 * 60_000L } < perHour

    // ----- receiving -------------------------------------------------------

    /** Inbound control line, handled on the IO scope. */
    fun receive(peer: String, text: String) {
        val c = MeshTxWire.parse(text) ?: return
        scope.launch { handle(peer, c) }
    }

    internal suspend fun handle(peer: String, c: MeshTxWire.Ctl) {
        // Without any context the control line is dropped. init is a no-op once loaded.
        val ctx = appCtx ?: AppStrings.context() ?: return
        init(ctx)
        when (c) {
            // --- sender side: an ack for a tx we handed to this peer ---
            is MeshTxWire.Ctl.TxAck -> {
                val entry = MeshTxOutbox.entry(c.id)
                // Acks are counted only from peers we handed this tx to.
                if (entry != null && peer in entry.meshSent) {
                    MeshTxOutbox.noteAck(c.id, peer, c.status)
                    if (c.status == "broadcast")
                        journey(c.id) { it.copy(hops = c.hops ?: it.hops, published = true) }
                }
                // Carrier side: the ack may be for a copy we forwarded.
                forwardAck(peer, c)
            }

            is MeshTxWire.Ctl.Receipt -> {
                val entry = MeshTxOutbox.entry(c.id) ?: return
                val contact = MeshContacts.contactForPeer(peer) != null
                if (!receiptAccepted(c.id, peer, entry.meshSent.keys, contact)) return
                // A late "seen" never downgrades a "conf".
                journey(c.id) {
                    // A "conf" receipt is never replaced by a later "seen".
                    if (it.receipt == "conf" && c.st == "seen") it
                    else it.copy(
                        receiptFrom = peer, receipt = c.st,
                        receiptHeight = c.height ?: it.receiptHeight,
                        receiptAt = System.currentTimeMillis(),
                    )
                }
            }

            // --- recipient side ---
            is MeshTxWire.Ctl.AddrReq -> {
                // Address requests from non-contacts are ignored.
                val contact = MeshContacts.contactForPeer(peer) ?: return
                val ask = AddrAsk(peer, contact.name, c.nonce)
                // Without auto-answer, a new ask replaces any earlier pending ask from the same
                // peer.
                if (answerAutomatically(ctx)) share(ctx, ask)
                else _asks.update { it.filterNot { a -> a.peer == peer } + ask }
            }

            // --- payer side ---
            is MeshTxWire.Ctl.AddrRes -> {
                // Accept only the answer to our own nonce, once, from the asked peer.
                val asked = synchronized(myRequests) { myRequests.remove(c.nonce) } ?: return
                // The nonce was already removed above, so an answer from a different peer still
                // uses it up.
                if (asked != peer) return
                if (MeshContacts.contactForPeer(peer) == null) return
                if (!MeshWallet.isValidAddress(c.address)) return
                _answers.update { it + (c.nonce to (peer to c.address)) }
                synchronized(answeredBy) { answeredBy[c.address] = peer }
            }

            // --- carrier ---
            is MeshTxWire.Ctl.TxRelay -> carry(ctx, peer, c)

            is MeshTxWire.Ctl.PayReq -> MeshPayRequests.received(peer, c)
            is MeshTxWire.Ctl.PayReqCancel -> MeshPayRequests.cancelled(peer, c.id)

            is MeshTxWire.Ctl.WrongChain ->
                Mesh.sendControl(peer, MeshTxWire.ack(c.id, "rejected", "wrong chain", c.chain))
        }
    }

    private suspend fun carry(ctx: Context, peer: String, r: MeshTxWire.Ctl.TxRelay) {
        // Our own outbox already holds it.
        if (MeshTxOutbox.holds(r.id)) {
            // The tx is acked as queued without taking a carried copy, since our own outbox will
            // push it.
            Mesh.sendControl(peer, MeshTxWire.ack(r.id, "queued"))
            return
        }

        // Duplicate: note that this peer holds it and answer with the known status.
        carried.value.firstOrNull { it.txid == r.id }?.let { existing ->
            if (peer != existing.from && peer !in existing.knows) {
                // Recording the peer in knows keeps us from forwarding the tx back to a peer that
                // already holds it.
                _carried.update { list ->
                    list.map { if (it.txid == r.id) it.copy(knows = it.knows + peer) else it }
                }
                persist()
            }
            // Any status other than rejected or broadcast is reported as queued.
            val status = when (existing.status) {
                "rejected" -> "rejected"
                "broadcast" -> "broadcast"
                else -> "queued"
            }
            Mesh.sendControl(peer, MeshTxWire.ack(
                r.id,
                status,
                hops = existing.pubHops.takeIf { existing.status == "broadcast" },
            ))
            return
        }

        // Per-peer hourly rate limit.
        val wall = System.currentTimeMillis()
        // The limit is checked before refusal, validation and chain checks, so relays that are
        // later rejected still use up the sender's hourly slots.
        val allowedByPeer = synchronized(recentByPeer) {
            val recent = recentByPeer.getOrPut(peer) { ArrayDeque() }
            // Times older than an hour are dropped first. The current time is appended only when
            // the relay is allowed, so a refused relay does not extend the block.
            while (recent.isNotEmpty() && wall - recent.first() > 60 * 60_000L) recent.removeFirst()
            if (allowed(recent, wall)) { recent.addLast(wall); true } else false
        }
        if (!allowedByPeer) {
            Mesh.sendControl(peer, MeshTxWire.ack(r.id, "rejected", BUSY))
            return
        }

        MeshTxWire.refusal(r)?.let {
            Mesh.sendControl(peer, MeshTxWire.ack(r.id, "rejected", it))
            return
        }
        val tx = MeshTxWire.validate(r)
        if (tx == null) {
            Mesh.sendControl(peer, MeshTxWire.ack(r.id, "rejected", "invalid transaction"))
            return
        }
        if (!MeshTxWire.ourChain(r.hex)) {
            Mesh.sendControl(peer, MeshTxWire.ack(r.id, "rejected", "wrong chain"))
            return
        }

        val ours = MeshWallet.ourScripts(ctx)
        val toUs = tx.outputs
            .filter { it.scriptHex.lowercase() in ours }
            .sumOf { it.value }

        val vouched = MeshContacts.contactForPeer(peer) != null
        val entry = Carried(
            txid = r.id,
            hex = r.hex,
            from = peer,
            at = wall,
            toUs = toUs,
            hop = r.hop,
            vouched = vouched,
            // Only a hop-0 hand-off from a contact that pays us gets a receipt.
            receiptTo = if (r.hop == 0 && vouched && toUs > 0) peer else null,
        )
        var admitted = false
        var dup = false
        _carried.update { list ->
            admitted = false
            dup = list.any { it.txid == r.id }
            if (dup) return@update list.map {
                if (it.txid == r.id && peer != it.from) it.copy(knows = it.knows + peer) else it
            }
            // Copies from non-contacts first pass the limit on unvouched copies.
            val base = if (!vouched) {
                // Only unvouched, unsettled copies count against the stranger limit. An Evict here
                // drops that stranger's copy before the general cap is checked.
                val strangers = list.filter { !it.vouched && !it.settled }
                when (val decision = MeshHardening.txLowAdmit(strangers.map { it.from to it.at }, peer)) {
                    MeshHardening.TxLow.Room -> list
                    is MeshHardening.TxLow.Evict -> {
                        val evicted = strangers[decision.index].txid
                        list.filter { it.txid != evicted }
                    }
                    MeshHardening.TxLow.Refuse -> return@update list
                }
            } else list
            // If the general cap refuses, the original list is returned, so any stranger eviction
            // above is undone as well.
            admit(base, entry)?.also { admitted = true } ?: list
        }
        if (dup) {
            persist()
            Mesh.sendControl(peer, MeshTxWire.ack(r.id, "queued"))
            return
        }
        if (!admitted) {
            Mesh.sendControl(peer, MeshTxWire.ack(r.id, "rejected", BUSY))
            return
        }
        // The copy is persisted before the "queued" ack, so the sender is only told after the copy
        // is stored.
        persist()
        Mesh.sendControl(peer, MeshTxWire.ack(r.id, "queued"))

        when (val push = MeshTxOutbox.push(entry.hex)) {
            is MeshTxOutbox.Push.Sent -> {
                settleCarried(entry, "broadcast", "", chainSeen = true)
                val watch = MeshPayRequests.mine.value?.takeIf { MeshPayRequests.paysMine(tx.outputs) }
                val fresh = newOnNetwork(ctx, r.id, watch, wall / 1000)
                MeshPayRequests.notePaid(r.id, tx.outputs, true, fresh)
                if (toUs > 0 && fresh) {
                    notify(ctx, R.string.ms_received_title, R.string.ms_received_body, toUs)
                }
            }
            is MeshTxOutbox.Push.Rejected -> {
                settleCarried(entry, "rejected", push.reason, chainSeen = false)
            }
            // No verdict yet: for a contact's tx, record it as unseen and
            // notify if it pays us and the wallet does not know it yet.
            MeshTxOutbox.Push.Later -> {
                // A non-contact's copy with no verdict stays queued for the tick, with no
                // pay-request note and no notification.
                if (MeshContacts.contactForPeer(peer) == null) return
                val known = MeshPayRequests.mine.value?.knownTxids ?: emptySet()
                val alreadyChain = r.id.lowercase() in known ||
                    r.id.lowercase() in MeshWallet.knownTxids(ctx)
                val fresh = !alreadyChain
                MeshPayRequests.notePaid(r.id, tx.outputs, false, fresh)
                if (toUs > 0 && fresh) {
                    notify(ctx, R.string.ms_incoming_title, R.string.ms_incoming_body, toUs)
                }
            }
        }
    }

    private fun notify(ctx: Context, title: Int, body: Int, sats: Long): Result<Unit> =
        runCatching {
            PushNotifier.notifyWallet(ctx,
                AppStrings.get(title),
                AppStrings.get(body, MeshWallet.amountText(sats)))
        }

    /** Pushes one carried tx. False when there is no verdict yet, so the
     *  copy stays pending. */
    private suspend fun pushCarried(c: Carried): Boolean =
        when (val push = MeshTxOutbox.push(c.hex)) {
            is MeshTxOutbox.Push.Sent -> {
                settleCarried(c, "broadcast", "", chainSeen = true)
                // A tx that does not parse is still settled as broadcast. Only the pay-request
                // note is skipped.
                RawTx.parseHex(c.hex)?.let { tx ->
                    val watch = MeshPayRequests.mine.value?.takeIf { MeshPayRequests.paysMine(tx.outputs) }
                    if (watch != null) {
                        MeshPayRequests.notePaid(c.txid, tx.outputs, true,
                            newOnNetwork(appCtx, c.txid, watch, c.at / 1000))
                    }
                }
                true
            }
            is MeshTxOutbox.Push.Rejected -> {
                settleCarried(c, "rejected", push.reason, chainSeen = false)
                true
            }
            MeshTxOutbox.Push.Later -> false
        }

    /** Whether a pushed tx counts as new for a pay request: false if it is
     *  already known, else judged by the wallet's first-seen time, looked up
     *  after each wait in [FIRST_SEEN_WAITS_MS] until one is found. */
    private suspend fun newOnNetwork(
        ctx: Context?,
        txid: String,
        watch: MeshPayRequests.Mine?,
        createdSec: Long,
    ): Boolean {
        val id = txid.lowercase()
        // The pay request's known txids are used when there is one, otherwise the wallet's. With
        // neither a context nor a request, the tx counts as unknown.
        val known = watch?.knownTxids?.contains(id)
            ?: (ctx != null && id in MeshWallet.knownTxids(ctx))
        if (known) return false
        var firstSeen: Long? = null
        // Waits are 0, 3 s and 5 s: at most three lookups and 8 s of delay before giving up with
        // no first-seen time.
        for (wait in FIRST_SEEN_WAITS_MS) {
            if (wait > 0L) delay(wait)
            firstSeen = MeshWallet.firstSeen(id)
            if (firstSeen != null) break
        }
        // The request's creation time is preferred. Otherwise the tx's own time in seconds is
        // used.
        return MeshPayRequests.isNewForRequest(false, firstSeen, watch?.createdAt ?: createdSec)
    }

    /** Records a push verdict, acks the sender while the copy was still
     *  queued, and sends the "seen" receipt once. */
    private fun settleCarried(c: Carried, status: String, reason: String, chainSeen: Boolean) {
        val wall = System.currentTimeMillis()
        // The sender is acked only when a queued copy gets its first verdict. Settling an already
        // settled copy updates the fields but sends no second ack.
        val changedVerdict = c.status == "queued"
        // The published hop count is our hop plus one, clamped to 1..7: a hop 0 copy reports 1,
        // and a hop 6 copy reports 7.
        val hops = if (status == "broadcast" && chainSeen)
            (c.hop + 1).coerceIn(1, 7) else null
        // The "seen" receipt goes out at most once: only on an on-chain broadcast, with a receipt
        // target, and with no receipt sent yet.
        val changedReceipt = status == "broadcast" && chainSeen &&
            c.receiptTo != null && c.receiptSent == null
        _carried.update {
            it.map { m ->
                if (m.txid == c.txid) m.copy(
                    status = status,
                    settledAt = wall,
                    chainSeen = chainSeen || m.chainSeen,
                    pubHops = hops ?: m.pubHops,
                    receiptSent = if (changedReceipt) "seen" else m.receiptSent,
                ) else m
            }
        }
        persist()
        if (changedVerdict) Mesh.sendControl(c.from, MeshTxWire.ack(c.txid, status, reason, hops = hops))
        // changedReceipt is true only when receiptTo is non-null.
        if (changedReceipt) Mesh.sendControl(c.receiptTo!!, MeshTxWire.receipt(c.txid, "seen"))
    }

    /** Upgrades "seen" receipts to "conf" once the wallet reports a
     *  confirmed height. */
    private suspend fun confirmReceipts() {
        for (c in carried.value.filter { it.receiptTo != null && it.chainSeen && it.receiptSent != "conf" }) {
            val height = MeshWallet.confirmedHeight(c.txid) ?: continue
            // The copy is marked "conf" and persisted before the send, so a failed send is not
            // retried on a later tick.
            _carried.update { list -> list.map { if (it.txid == c.txid) it.copy(receiptSent = "conf") else it } }
            persist()
            Mesh.sendControl(c.receiptTo!!, MeshTxWire.receipt(c.txid, "conf", height))
        }
    }

    /** Carrier side: an ack from a peer we forwarded the tx to. That peer
     *  now holds the bytes; a broadcast ack settles a queued copy and is
     *  passed on to its sender. */
    internal fun forwardAck(peer: String, a: MeshTxWire.Ctl.TxAck) {
        val c = carried.value.find { it.txid == a.id } ?: return
        // An ack counts here only from a peer we forwarded this copy to.
        if (peer !in c.fwd) return
        val wall = System.currentTimeMillis()
        // Only a queued copy is settled by a forwarded ack. For any other status the ack just
        // records that the peer holds the bytes.
        val settle = a.status == "broadcast" && c.status == "queued"
        _carried.update { list ->
            list.map { m ->
                if (m.txid == a.id) m.copy(
                    knows = m.knows + peer,
                    status = if (settle) "broadcast" else m.status,
                    settledAt = if (settle) wall else m.settledAt,
                    pubHops = if (settle) a.hops else m.pubHops,
                ) else m
            }
        }
        persist()
        if (settle) Mesh.sendControl(c.from, MeshTxWire.ack(a.id, "broadcast", hops = a.hops))
    }

    // ----- carrying tick ---------------------------------------------------

    /** Prunes expired copies and pushes every unsettled one; while the mesh
     *  runs, forwards the unpushed ones and hands pending outbox txs to
     *  nearby peers. */
    suspend fun tick(ctx: Context) {
        init(ctx)
        val wall = System.currentTimeMillis()
        val before = _carried.value.size
        _carried.update { list -> list.filter { keepNow(it, wall) } }
        if (_carried.value.size != before) persist()
        val relayed = carried.value.filter { it.unsettled }
        // The filter calls pushCarried for every unsettled copy and keeps only those with no
        // verdict yet. Unsettled also covers copies marked broadcast by a forwarded ack but not
        // yet seen on chain, so those are pushed again.
        val unpushed = relayed.filter { !pushCarried(it) }
        val stuck = unpushed.map { it.txid }.toSet()
        // Receipts are checked only when at least one copy got a verdict or was never pushed this
        // tick. Failures there are swallowed so the rest of the tick still runs.
        if (stuck.size < carried.value.size)
            runCatching { confirmReceipts() }
        // Pruning, pushing and receipts run even with the mesh stopped. Forwarding and hand-offs
        // need it running.
        if (!Mesh.running) return
        MeshPayRequests.tick(wall)

        // Copies that could not be pushed travel on over the mesh.
        val reachable = Mesh.controlPeers()
        for (c in carried.value.filter { it.txid in stuck }) {
            // sendControl runs inside the filter. Only peers whose send succeeded are kept and get
            // a forward time recorded.
            forwardPlan(c, reachable, wall, online = false).filter {
                Mesh.sendControl(it, MeshTxWire.relay(c.txid, c.hex, c.hop + 1))
            }.takeIf { it.isNotEmpty() }?.let { fwd ->
                _carried.update { list ->
                    list.map { m ->
                        if (m.txid == c.txid) m.copy(fwd = m.fwd + fwd.associateWith { wall })
                        else m
                    }
                }
                persist()
            }
        }

        // Our own pending txs go to peers in range.
        val vouchedNear = reachable.filter { MeshContacts.contactForPeer(it) != null }.toSet()
        for (entry in MeshTxOutbox.entries.value.filter { it.pending && MeshM0.fitsMesh(it.rawHex.length) }) {
            targets(entry, reachable, wall, vouchedNear).forEach { peer ->
                if (Mesh.sendControl(peer, MeshTxWire.relay(entry.txid, entry.rawHex, 0)))
                    MeshTxOutbox.noteSentTo(entry.txid, peer, wall)
            }
        }
    }

    /** Peers to hand a pending outbox tx this tick: the recipient if it is
     *  near and verified, plus up to [FANOUT] other nearby peers, skipping
     *  any it was sent to within [RESEND_MS]. */
    fun targets(
        e: MeshTxOutbox.Entry,
        near: List<String>,
        now: Long,
        verified: Set<String>,
    ): List<String> {
        // The recipient comes first, but only if it is near and verified, followed by up to FANOUT
        // other peers in near order. With near [A, B, C, D, E] and a verified recipient B, this
        // gives [B, A, C, D]. If B is unverified, it gives [A, C, D].
        val pick = (listOfNotNull(e.recipientPeer?.takeIf { it in near && it in verified }) +
            near.filter { it != e.recipientPeer }.take(FANOUT)).distinct()
        return pick.filter { e.meshSent[it].let { t -> t == null || now - t >= RESEND_MS } }
    }

    // ----- addresses -------------------------------------------------------

    /** Payer side: asks a contact for a receive address. Returns the nonce
     *  if the request went out. */
    fun askAddress(peer: String): String? {
        if (MeshContacts.contactForPeer(peer) == null) return null
        val nonce = MeshTxWire.newNonce()
        // The nonce is recorded before the send, so a fast answer finds it. If the send fails, the
        // entry stays.
        synchronized(myRequests) { myRequests[nonce] = peer }
        return if (Mesh.sendControl(peer, MeshTxWire.addrReq(nonce))) nonce else null
    }

    /** Recipient side: answers an ask with a receive address. */
    suspend fun share(ctx: Context, ask: AddrAsk): Boolean {
        // The ask leaves the pending list before any check, so a failed share still clears it.
        _asks.update { it.filterNot { a -> a == ask } }
        if (MeshContacts.contactForPeer(ask.peer) == null) return false
        val address = MeshWallet.receiveAddress(ctx) ?: return false
        return Mesh.sendControl(ask.peer, MeshTxWire.addrRes(ask.nonce, address))
    }

    /** Opt-in automatic answering of address requests; off by default. */
    fun answerAutomatically(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, 0).getBoolean(K_AUTO_ADDR, false)

    fun setAnswerAutomatically(ctx: Context, on: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, 0).edit().putBoolean(K_AUTO_ADDR, on).apply()
    }

    fun decline(ask: AddrAsk) = _asks.update { it.filterNot { a -> a == ask } }
}
