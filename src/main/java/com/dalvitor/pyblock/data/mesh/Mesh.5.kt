package com.dalvitor.pyblock.data.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow

object Mesh {
    private lateinit var appCtx: Context

    /** Peers the engine currently sees. */
    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())

    /** Private conversations by peer ID; updated lock-free via compareAndSet. */
    private val _threads = MutableStateFlow<Map<String, List<PrivateItem>>>(emptyMap())

    /** Peers with unread private messages. */
    private val _unread = MutableStateFlow<Set<String>>(emptySet())

    /** peerID -> nickname. */
    private val names = ConcurrentHashMap<String, String>()

    /** peerID -> fingerprint, used when the peer is not in the live peer list. */
    private val fingerprints = ConcurrentHashMap<String, String>()

    /** Durable outbox for private messages. */
    private val outbox = MeshOutbox()

    @Volatile
    private var engine: MeshEngine? = null
    private var handler: Handler? = null
    private var openThread: String? = null

    private val bridge = MeshBridge()

    private val dmWrap = MeshDmWrap()

    private val _m4 = MutableStateFlow(M4State())

    /** Mesh-gossiped chain height and its age in seconds, when [MeshM4.hint] accepts it against the local node height; null otherwise. */
    fun chainHint(nowS: Long = System.currentTimeMillis() / 1000): Pair<Long, Long>? {
        // Height and seen-at are both read from this one snapshot, so they always belong to the
        // same gossip update.
        val s = _m4.value // ONE _m4 snapshot
        val heldHeight = if (::appCtx.isInitialized) MeshWallet.nodeHeight(appCtx) else null
        return if (MeshM4.hint(s.hintHeight, s.hintSeenAtS, heldHeight, nowS)) {
            // The non-null assertions rely on MeshM4.hint having accepted this pair.
            s.hintHeight!! to (nowS - s.hintSeenAtS!!)
        } else {
            null
        }
    }

    /**
     * Whether the bridge can take a handoff now. Off the mesh handler the check is run there,
     * waiting at most 1 s; a timeout or failure reads as false.
     */
    fun bridgeCanHandoff(): Boolean {
        val h = handler ?: return false
        if (engine == null || offAir) return false
        // On the mesh looper the check runs directly, because blocking on a task posted to this
        // same looper would stall until the 1 s timeout.
        if (Looper.myLooper() == h.looper) return bridge.canHandoff()
        // The engine is checked again inside the task, since it may have stopped between the early
        // check and the task running.
        val task = FutureTask {
            engine != null && bridge.canHandoff()
        }
        h.post(task)
        // On timeout the task is not cancelled. It may still run later on the handler, and its
        // result is then dropped.
        return runCatching { task.get(1L, TimeUnit.SECONDS) }.getOrDefault(false)
    }

    /**
     * Hands a wrap to the bridge on the mesh handler; [done] gets null when the mesh is not
     * running or off-air.
     */
    fun bridgeHandoff(wrapId: String, wrapJson: String, done: (Int?) -> Unit) {
        val h = handler
        if (h == null || engine == null || offAir) {
            done(null)
            return
        }
        h.post {
            // This re-check covers the engine stopping after the post was queued. [done] is then
            // still called exactly once.
            if (engine == null) {
                done(null)
            } else {
                bridge.handoff(wrapId, wrapJson, done)
            }
        }
    }

    /**
     * Same gate as [bridgeCanHandoff], for the DM wrap carriage: off the mesh handler the check
     * is run there, waiting at most 1 s; a timeout or failure reads as false.
     */
    fun dmCanTry(): Boolean {
        val h = handler ?: return false
        if (engine == null || offAir) return false
        // The check runs inline on the mesh looper, because waiting on its own queue would stall
        // until the timeout.
        if (Looper.myLooper() == h.looper) return dmWrap.canTry()
        val task = FutureTask {
            engine != null && dmWrap.canTry()
        }
        h.post(task)
        return runCatching { task.get(1L, TimeUnit.SECONDS) }.getOrDefault(false)
    }

    /**
     * Hands one DM wrap to [MeshDmWrap] on the mesh handler; [done] gets false when the mesh is
     * not running or off-air.
     */
    fun dmHandoff(wrapId: String, wrapJson: String, done: (Boolean) -> Unit) {
        val h = handler
        if (h == null || engine == null || offAir) {
            done(false)
            return
        }
        h.post {
            // This re-check covers an engine stop after the post was queued, so [done] still gets
            // false.
            if (engine == null) {
                done(false)
            } else {
                dmWrap.handoff(wrapId, wrapJson, done)
            }
        }
    }

    /** Known nickname of a peer, else the first 8 characters of its peer ID. */
    fun nameOf(peerID: String): String = names[peerID] ?: peerID.take(8)

    /** Fingerprint for a peer from the live peer list, else from the remembered ones. */
    fun fingerprintOf(peerID: String): String? {
        val fromSnapshot = _peers.value.firstOrNull { it.peerID == peerID }?.fingerprint
        return fromSnapshot ?: fingerprints[peerID]
    }

    /**
     * Fingerprint of the engine's current session with [peerID], read on the mesh handler
     * (waiting at most 500 ms). Null when the engine isn't running or the read fails.
     */
    fun sessionFingerprintOf(peerID: String): String? {
        val e = engine ?: return null
        val h = handler ?: return null
        // The read runs inline here, because posting to this same looper and then waiting would
        // stall for the full 500 ms.
        if (Looper.myLooper() == h.looper) return e.sessionFingerprint(peerID)
        val task = FutureTask { e.sessionFingerprint(peerID) }
        h.post(task)
        return runCatching { task.get(500, TimeUnit.MILLISECONDS) }.getOrNull()
    }

    /** Whether the mesh engine is currently running. */
    val running: Boolean get() = engine != null

    /** Broadcast a public message (trimmed, at most 2000 characters) to everyone nearby. */
    fun sendPublic(text: String) {
        // Trimming happens before the 2000-character cut, so surrounding whitespace never uses up
        // the limit.
        val trimmed = text.trim().take(2000)
        if (trimmed.isEmpty()) return
        // Only a message the engine returns is added to the timeline. If the engine is stopped,
        // nothing is added.
        handler?.post { engine?.sendPublic(trimmed)?.let { appendTimeline(it) } }
    }

    /**
     * Queue a private message to [peerID] through the outbox and add it to the thread. Returns
     * false for empty or too long text, or when the mesh is not running or off-air.
     */
    fun sendPrivate(peerID: String, text: String): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        // The limit counts UTF-8 bytes, not characters. For example, "é" is 1 character but 2
        // bytes.
        if (trimmed.toByteArray(Charsets.UTF_8).size > privateLimit(peerID)) return false
        if (engine == null || offAir) return false
        val now = System.currentTimeMillis()
        // One id shared by the thread row and the outbox entry.
        val id = UUID.randomUUID().toString().uppercase()
        // The sender ID falls back to "" if the engine stops after the running check.
        val mine = MeshChatMessage(id, myPeerID() ?: "", nickname(), trimmed, now, mine = true)
        // A refused entry still gets a row, marked FAILED, and the call still returns true.
        val accepted = outbox.admit(MeshOutbox.Entry(id, peerID, trimmed, now))
        // SENDING only while a live peer link sits underneath — otherwise QUEUED.
        val live = _peers.value.any { it.peerID == peerID }
        appendThread(
            peerID,
            PrivateItem(
                mine,
                when {
                    !accepted -> Delivery.FAILED
                    live -> Delivery.SENDING
                    else -> Delivery.QUEUED
                },
            ),
        )
        // Immediate first attempt.
        if (accepted) outboxTick(now)
        return true
    }

    /** Peer IDs of live peers that are not blocked. */
    fun controlPeers(): List<String> =
        _peers.value.filter { !isBlockedPeer(it.peerID) }.map { it.peerID }

    /**
     * Posts a control frame to [peerID] on the mesh handler. Returns true once the post is
     * dispatched, not whether the send succeeded.
     */
    fun sendControl(peerID: String, text: String): Boolean {
        if (text.isEmpty()) return false
        val h = handler ?: return false
        h.post { engine?.sendControl(peerID, text) }
        return true
    }

    /** Mark a conversation as opened (clears its unread dot). */
    fun openThread(peerID: String?) {
        // Passing null records that no thread is open and marks nothing read.
        openThread = peerID
        if (peerID != null) markRead(peerID)
    }

    /**
     * Clears the peer's unread flag, marks its inbound items READ and sends one read receipt per
     * newly read message over the mesh.
     */
    private fun markRead(peerID: String) {
        // This is a compare-and-set retry. Removing a peer that is not in the set leaves it
        // unchanged.
        do {
            val c = _unread.value
            if (!_unread.compareAndSet(c, c - peerID)) continue
            break
        } while (true)
        // Before init only the unread flag is cleared. Thread items stay untouched and no receipts
        // are sent.
        if (!::appCtx.isInitialized) return
        var toAck: List<PrivateItem> = emptyList()
        do {
            val c = _threads.value
            val items = c[peerID] ?: emptyList()
            // The items to acknowledge are recomputed on every retry, so the receipts match the
            // state that won the compare-and-set.
            toAck = items.filter { !it.message.mine && it.delivery != Delivery.READ }
            // When nothing is unread, the same map is written back, so the compare-and-set
            // succeeds without a change.
            val next = if (toAck.isEmpty()) c else c + (peerID to items.map {
                if (!it.message.mine) it.copy(delivery = Delivery.READ) else it
            })
            if (!_threads.compareAndSet(c, next)) continue
            break
        } while (true)
        if (toAck.isEmpty()) return
        // Receipts are sent on the mesh handler. If the engine has stopped by then, none go out,
        // although the items stay READ.
        handler?.post {
            for (it in toAck) engine?.sendReadReceipt(peerID, it.message.id)
        }
    }

    /** This node's mesh peer ID, or null when the engine isn't running. */
    fun myPeerID(): String? = engine?.myPeerID

    /** Intentionally empty. */
    fun refreshNickname(ctx: Context) {
    }

    /** Callbacks through which the mesh reaches the app's chat and wallet side. */
    interface ChatHook {
        fun isCorrespondent(dmKey: String): Boolean = false

        fun online(): Boolean

        fun myKeys(): List<String>

        fun dmReady(): Boolean = false

        fun dmSecrets(): List<ByteArray> = emptyList()

        fun ingestWraps(events: List<String>)
        fun bridgeArrived() {}

        fun dmLate(wrapId: String, event: String) {}

        fun dmNeighbour() {}

        fun dmWaiting(): Boolean = false

        fun ingestMeshWrap(event: String, done: (Boolean) -> Unit) {
            done(false)
        }
    }

    /** One private-thread row: the message plus its delivery state. */
    data class PrivateItem(
        val message: MeshChatMessage,
        val delivery: Delivery,
    )

    /** Delivery state of a private-thread row. */
    enum class Delivery { SENDING, SENT, DELIVERED, READ, FAILED, QUEUED, CARRIED }

    /** Bridge and DM counters plus the last mesh-gossiped chain height and when it was seen. */
    data class M4State(
        val bridges: Int = 0,
        val posted: Int = 0,
        val fetched: Int = 0,
        val bridgeLive: Boolean = false,
        val hintHeight: Long? = null,
        val hintSeenAtS: Long? = null,
        val dmSent: Int = 0,
        val dmReceived: Int = 0,
    )
}
