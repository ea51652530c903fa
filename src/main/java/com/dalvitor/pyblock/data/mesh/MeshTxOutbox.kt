package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.RawTx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Outbox for transactions sent over the mesh.
 *
 * Each held transaction is persisted in a sealed file, retried against the public relays
 * until they accept or reject it, and annotated with what mesh peers report about it.
 * Settled entries are dropped a week after settling.
 */
object MeshTxOutbox {

    /**
     * One held transaction: its raw form, where it was sent, and what each mesh peer
     * reported about it.
     */
    @Serializable
    data class Entry(
        val txid: String,
        val rawHex: String,
        val createdAt: Long,
        val dests: List<String> = emptyList(),
        /** Sum of the tx outputs, read from the parsed tx. */
        val amount: Long = 0,
        val state: State = State.WAITING,
        val via: String? = null,
        val lastError: String? = null,
        /** peer key -> when we offered it to them. */
        val meshSent: Map<String, Long> = emptyMap(),
        /** peer key -> that peer's own word: "queued" or "broadcast". */
        val meshAcks: Map<String, String> = emptyMap(),
        /** The mesh peer routing to one of the destinations. */
        val recipientPeer: String? = null,
        val settledAt: Long? = null,
        /** The peer whose ack is kept: one that broadcast it, else the first to queue it. */
        val ackPeer: String? = null,
        /** Whether the tx signals replace-by-fee, read from the parsed tx. */
        val rbf: Boolean = false,
    ) {
        /** Not yet accepted or rejected by the relays. */
        val pending: Boolean get() = state == State.WAITING || state == State.HANDED_TO_MESH
        val meshBroadcast: Boolean get() = meshAcks.values.any { it == "broadcast" }

        /**
         * Counts peers whose latest word is queued or broadcast.
         */
        val carriers: Int get() = meshAcks.values.count { it == "queued" || it == "broadcast" }
    }

    enum class State {
        /** Held; no mesh peer has queued or broadcast it yet. */
        WAITING,
        /** At least one mesh peer reported it queued or broadcast. */
        HANDED_TO_MESH,
        /** The relays accepted it. */
        BROADCAST,
        /** The relays rejected it; it is not retried. */
        REJECTED,
    }

    // --- Decision logic -----------------------------------------------------------------

    sealed class Push {
        data class Sent(val via: String) : Push()
        data class Rejected(val reason: String) : Push()
        object Later : Push()
    }

    fun pushOf(o: PublicBroadcast.Outcome): Push = when (o) {
        PublicBroadcast.Outcome.Accepted -> Push.Sent("relays")
        is PublicBroadcast.Outcome.Rejected -> Push.Rejected(o.reason)
        PublicBroadcast.Outcome.Unreachable -> Push.Later
    }

    fun after(e: Entry, p: Push, now: Long): Entry = when (p) {
        is Push.Sent -> e.copy(state = State.BROADCAST, via = p.via, lastError = null, settledAt = now)
        is Push.Rejected -> e.copy(state = State.REJECTED, lastError = p.reason.take(200), settledAt = now)
        Push.Later -> e
    }

    // --- State --------------------------------------------------------------------------

    private const val FILE = "mesh_tx_outbox.v1"
    private const val ALIAS = "pyblock_mesh_tx_outbox_v1"
    /**
     * Fields unknown to Entry are skipped rather than failing the whole load.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    @Volatile
    private var file: SealedFile? = null

    @Volatile
    private var appCtx: Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private val tickLock = Mutex()

    fun encode(l: List<Entry>): ByteArray =
        json.encodeToString(ListSerializer(Entry.serializer()), l).toByteArray(Charsets.UTF_8)
    fun decode(b: ByteArray?): List<Entry>? {
        if (b == null) return null
        // Null for a missing or unreadable file; init then starts empty.
        return runCatching {
            json.decodeFromString(ListSerializer(Entry.serializer()), String(b, Charsets.UTF_8))
        }.getOrNull()
    }

    /**
     * Loads the persisted entries once and starts the retry loop. Everything else reads [entries].
     */
    fun init(ctx: Context) {
        if (file != null) return
        synchronized(this) {
            if (file != null) return
            val f = SealedFile(ctx, FILE, ALIAS)
            // Load before the flag. A screen that reads it between the two must find the
            // payments we were holding, not conclude there were none.
            _entries.value = decode(f.read()) ?: emptyList()
            appCtx = ctx.applicationContext
            file = f
        }
        // Make sure the relay we hand things to is up at all.
        MeshTxRelay.init(ctx)
        // Retry held transactions every 30 seconds.
        loop = scope.launch {
            while (isActive) {
                delay(30_000)
                // Any error is swallowed so one failed tick cannot end the loop.
                appCtx?.let { c -> try { tick(c) } catch (_: Throwable) {} }
            }
        }
    }

    /**
     * True only while pending; a settled entry is still found by entry().
     */
    fun holds(txid: String): Boolean =
        _entries.value.any { it.txid.equals(txid, ignoreCase = true) && it.pending }

    fun entry(txid: String): Entry? =
        _entries.value.firstOrNull { it.txid.equals(txid, ignoreCase = true) }

    /** Serialised: two places finishing at once must not read the same list and leave one behind. */
    @Synchronized
    fun add(e: Entry): Boolean {
        val f = file ?: return false
        // Replaces any entry with the same txid; the new one goes last.
        val next = _entries.value.filter { it.txid != e.txid } + e
        // Written before it is published, so a failed write leaves the list unchanged, and the
        // caller gets false and no kick.
        if (!f.write(encode(next))) return false
        _entries.value = next
        return true
    }

    @Synchronized
    fun update(txid: String, f: (Entry) -> Entry) {
        val cur = _entries.value
        val next = cur.map { if (it.txid.equals(txid, ignoreCase = true)) f(it) else it }
        // Nothing matched or nothing changed: no write, and pruning waits for the next real
        // change.
        if (next == cur) return
        // Drop settled entries after a week, so the file cannot grow without bound.
        val now = System.currentTimeMillis()
        // Pending entries are always kept. A settled one stays until its settledAt is more than
        // 604,800,000 ms (7 × 86,400,000) before now; a null settledAt counts as now, so it is
        // kept.
        val pruned = next.filter { it.pending || (it.settledAt ?: now) > now - 7 * 86_400_000L }
        if (file?.write(encode(pruned)) == false) return
        _entries.value = pruned
    }

    // --- Inbound ------------------------------------------------------------------------

    /**
     * Holds a transaction sent over the mesh, if the mesh is enabled and [rawHex] parses to
     * [txid], then starts an attempt to broadcast it.
     */
    fun holdIfMesh(ctx: Context, txid: String, rawHex: String, dests: List<String>): Boolean {
        if (!Mesh.enabled) return false
        init(ctx)
        val p = RawTx.parseHex(rawHex) ?: return false
        // The raw transaction must hash to the claimed txid; case is ignored.
        if (!p.txid.equals(txid, ignoreCase = true)) return false
        // The first destination that some mesh peer routes to, else null.
        val routed = dests.firstNotNullOfOrNull { MeshTxRelay.peerFor(it) }
        val added = add(
            Entry(
                txid = txid.lowercase(),
                rawHex = rawHex.lowercase(),
                createdAt = System.currentTimeMillis(),
                dests = dests,
                amount = p.outputs.sumOf { it.value },
                recipientPeer = routed,
                rbf = p.rbf,
            ),
        )
        // Only a stored entry is attempted at once; otherwise nothing is held.
        if (added) kick(ctx)
        return added
    }

    /** Records a peer's ack for the held transaction. */
    fun noteAck(txid: String, peer: String, status: String) = update(txid) { afterAck(it, peer, status) }

    /** Records when the transaction was offered to a peer. */
    fun noteSentTo(txid: String, peer: String, at: Long) =
        update(txid) { it.copy(meshSent = it.meshSent + (peer to at)) }

    fun afterAck(e: Entry, peer: String, status: String): Entry {
        // A settled entry ignores late acks, so a peer report can never reopen it.
        if (!e.pending) return e
        val acks = e.meshAcks + (peer to status)
        // Any peer that queued or broadcast it means the mesh now carries it.
        val carried = acks.values.any { it == "queued" || it == "broadcast" }
        // A broadcasting peer takes over as carrier; a queuing one only if there is none yet.
        val carrier = when {
            status == "broadcast" -> peer
            // The first queuing peer stays the carrier when others queue later.
            status == "queued" && e.ackPeer == null -> peer
            else -> e.ackPeer
        }
        return e.copy(
            state = if (carried) State.HANDED_TO_MESH else e.state,
            meshAcks = acks,
            ackPeer = carrier,
        )
    }

    // --- Settling -----------------------------------------------------------------------

    fun kick(ctx: Context) {
        scope.launch { try { tick(ctx) } catch (_: Throwable) {} }
    }

    /**
     * The lock keeps the loop and a kick from submitting the same transaction at the same time.
     */
    suspend fun tick(ctx: Context): Unit = tickLock.withLock {
        // A snapshot of pending entries; anything added during this pass waits for the next tick
        // or kick.
        for (e in _entries.value.filter { it.pending }) {
            when (val p = push(e.rawHex)) {
                is Push.Later -> Unit // never sent: not an attempt worth recording
                else -> update(e.txid) { after(it, p, System.currentTimeMillis()) }
            }
        }
        MeshTxRelay.tick(ctx)
    }

    /** Submits the transaction to the public relays; any failure counts as [Push.Later]. */
    suspend fun push(rawHex: String): Push = try {
        // Only an explicit rejection settles an entry as REJECTED; an unreachable relay or a
        // thrown error leaves it for the next tick.
        pushOf(PublicBroadcast.submit(rawHex))
    } catch (_: Throwable) {
        Push.Later
    }
}
