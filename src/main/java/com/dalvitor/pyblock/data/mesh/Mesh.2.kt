package com.dalvitor.pyblock.data.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide mesh state. Engine callbacks come in through the listener, and the courier, bridge,
 * DM wrap and chain hint reach the engine through their Io objects.
 */
object Mesh {
    /** Delivery state of a private message. */
    enum class Delivery { SENDING, SENT, DELIVERED, READ, FAILED, QUEUED, CARRIED }

    private lateinit var appCtx: Context
    private var handler: Handler? = null
    /**
     * Read from listener, IO and mesh-thread code, so writes must be visible across threads.
     */
    @Volatile internal var engine: MeshEngine? = null
    @Volatile private var chatHook: ChatHook? = null
    @Volatile private var peersPosted = false
    @Volatile internal var wiped = false

    val peers: StateFlow<List<MeshPeer>> = _peers

    internal val _threads = MutableStateFlow<Map<String, List<PrivateItem>>>(emptyMap())

    private val _unread = MutableStateFlow<Set<String>>(emptySet())
    private var openThread: String? = null

    /** Last-seen nickname and fingerprint per peer ID. */
    private val names = ConcurrentHashMap<String, String>()
    private val fingerprints = ConcurrentHashMap<String, String>()

    /** Keyed by fingerprint. */
    private val _blocked = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Holds reported message IDs. It is synchronized because the listener and UI callers can touch
     * it from different threads.
     */
    private val reported = Collections.synchronizedSet(HashSet<String>())

    /**
     * SupervisorJob keeps one failed launch from cancelling the other IO work.
     */
    internal val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _background = MutableStateFlow(false)
    val background: StateFlow<Boolean> = _background
    private val _autoStopped = MutableStateFlow(false)
    val backgroundAutoStopped: StateFlow<Boolean> = _autoStopped
    /**
     * Starts at creation time, so the first peer gap is measured from startup.
     */
    @Volatile private var lastPeerAt = System.currentTimeMillis()

    private val _scanMode = MutableStateFlow(MeshM1.ScanMode.FOREGROUND)
    val scanMode: StateFlow<MeshM1.ScanMode> = _scanMode
    private val _nearbyOptIn = MutableStateFlow<Set<String>>(emptySet())
    val nearbyOptIn: StateFlow<Set<String>> = _nearbyOptIn
    private val lastPresentAt = HashMap<String, Long>()
    private val lastNoticeAt = HashMap<String, Long>()
    /**
     * Up to 8 events can wait for slow collectors before emitters are held back.
     */
    private val _nearbyEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val nearbyEvents: SharedFlow<String> = _nearbyEvents

    private val _statusSnapshot = MutableStateFlow(StatusSnapshot())
    val statusSnapshot: StateFlow<StatusSnapshot> = _statusSnapshot
    private var heardDay = -1L
    private val heard = HashSet<Int>()

    private val _enabledState = MutableStateFlow(false)
    val enabledState: StateFlow<Boolean> = _enabledState
    @Volatile internal var visible = true
    @Volatile private var lastWipeResidue = -1

    private val listener = object : MeshListener {
        // Peer callbacks are coalesced: names and fingerprints update at once, but the list is
        // published at most once per 100 ms, and always the latest one. Three callbacks within 100
        // ms give one publish of the third list. Without a handler the list is published inline on
        // every call.
        override fun onPeersChanged(peers: List<MeshPeer>) {
            for (p in peers) { names[p.peerID] = p.nickname; fingerprints[p.peerID] = p.fingerprint }
            pendingPeers = peers
            val h = handler ?: run { publishPeerList(); return }
            // A publish is already scheduled; it will read the newer pendingPeers, so nothing is
            // lost by returning.
            if (peersPosted) return
            peersPosted = true
            h.postDelayed({ peersPosted = false; publishPeerList() }, 100)
        }
        override fun onCapabilities(peerID: String, fingerprint: String, bits: Long) {
            // Live caps are keyed by peer ID and dropped on each new session. The persisted caps
            // below are keyed by fingerprint.
            val liveChanged = _liveCaps.value[peerID] != bits
            if (liveChanged) _liveCaps.update { it + (peerID to bits) }
            // Only a genuine change writes.
            if (_caps.value[fingerprint] != bits) {
                _caps.update { it + (fingerprint to bits) }
            }
            // The courier only hears about caps once the peer's static key is known.
            peerKeys[peerID]?.let { courier.onCaps(peerID, fingerprint, it, bits) }
            chain.onCaps(peerID, bits)
            bridge.onCaps(peerID, fingerprint, bits)
            dmWrap.onCaps(peerID, fingerprint, bits)
        }
        override fun onRelinked(peerID: String) { dmWrap.relinked(peerID) }

        @Throws(IOException::class)
        override fun onChainHeight(peerID: String, fingerprint: String, typed: ByteArray) {
            if (isBlockedPeer(peerID)) return   // blocked peers are ignored
            chain.onMessage(peerID, typed)
        }
        override fun onBridge(peerID: String, fingerprint: String, typed: ByteArray) {
            if (isBlockedPeer(peerID)) return
            bridge.onMessage(peerID, fingerprint, typed)
        }
        override fun onDmWrap(peerID: String, fingerprint: String, typed: ByteArray) {
            if (isBlockedPeer(peerID)) return
            dmWrap.onMessage(peerID, fingerprint, typed)
        }
        override fun onPeerKey(peerID: String, fingerprint: String, staticKey: ByteArray) {
            // Peer keys are kept per peer ID. If this arrives after onCapabilities, that caps
            // event never reaches the courier.
            peerKeys[peerID] = staticKey
        }
        override fun onPrekey(peerID: String, fingerprint: String, staticKey: ByteArray, prekey: MeshM2.Prekey) {
            courier.onPrekey(peerID, fingerprint, staticKey, prekey)
        }
        override fun onCourier(peerID: String, fingerprint: String, msg: MeshM2.Courier) {
            if (isBlockedPeer(peerID)) return
            courier.onCourier(peerID, fingerprint, msg)
        }
        override fun onPublicMessage(m: MeshChatMessage) {
            // A reported message is dropped by its message ID, whoever sends it.
            if (isBlockedPeer(m.senderPeerID) || m.id in reported) return   // blocked or reported
            appendTimeline(m)
        }
        override fun onPrivateMessage(peerID: String, m: MeshChatMessage) {
            if (isBlockedPeer(peerID)) return
            // The nickname is refreshed even when the message turns out to be a duplicate.
            names[peerID] = m.senderNickname
            // Ignore a message already in the thread.
            if (_threads.value[peerID]?.any { it.message.id == m.id } == true) return
            appendThread(peerID, PrivateItem(m, Delivery.DELIVERED))
            // An open thread is marked read at once and never enters the unread set.
            if (openThread == peerID) markRead(peerID)
            else _unread.update { it + peerID }
            // Notify only while the mesh screen is not visible.
            if (!visible && ::appCtx.isInitialized) MeshNotices.privateMessage(appCtx)
        }
        // The outbox is acknowledged before the thread's delivery state changes. A read receipt
        // also clears the outbox entry.
        override fun onDelivered(peerID: String, messageID: String) {
            outboxAck(peerID, messageID)
            updateDelivery(peerID, messageID, Delivery.DELIVERED)
        }
        override fun onRead(peerID: String, messageID: String) {
            outboxAck(peerID, messageID)
            updateDelivery(peerID, messageID, Delivery.READ)
        }
        override fun onControl(peerID: String, text: String) {
            if (isBlockedPeer(peerID)) return
            MeshTxRelay.receive(peerID, text)
        }
        /** Passes hop count and signal strength on to MeshReach. */
        override fun onReach(peerID: String, hops: Int?, rssi: Int?) {
            if (hops != null) MeshReach.noteHops(peerID, hops)
            if (rssi != null) MeshReach.noteRssi(peerID, rssi)
        }
        override fun onSessionEstablished(peerID: String) {
            // Record the session hash (or drop it when there is none).
            val h = engine?.sessionHash(peerID)?.toHex()
            _sessionHashes.update { if (h == null) it - peerID else it + (peerID to h) }
            // Live caps are re-learned on the new session.
            _liveCaps.update { it - peerID }
            // Messages still SENDING to this peer count as SENT now.
            _threads.update { ts ->
                val list = ts[peerID] ?: return@update ts
                // Only SENDING entries change; DELIVERED, READ, FAILED, QUEUED and CARRIED stay as
                // they are.
                ts + (peerID to list.map { if (it.delivery == Delivery.SENDING) it.copy(delivery = Delivery.SENT) else it })
            }
        }
    }

    /**
     * Written by the peer callback and read later by the delayed publish, possibly on another
     * thread, hence volatile.
     */
    @Volatile private var pendingPeers: List<MeshPeer> = emptyList()

    private val outbox = MeshOutbox()
    internal val _outbox = MutableStateFlow<List<MeshOutbox.Entry>>(emptyList())
    val outboxState: StateFlow<List<MeshOutbox.Entry>> = _outbox

    private val _liveCaps = MutableStateFlow<Map<String, Long>>(emptyMap())
    val liveCaps: StateFlow<Map<String, Long>> = _liveCaps
    private val _sessionHashes = MutableStateFlow<Map<String, String>>(emptyMap())
    val sessionHashes: StateFlow<Map<String, String>> = _sessionHashes
    internal val _caps = MutableStateFlow<Map<String, Long>>(emptyMap())
    val caps: StateFlow<Map<String, Long>> = _caps
    private val peerKeys = ConcurrentHashMap<String, ByteArray>()

    private val _carry = MutableStateFlow(true)
    val carry: StateFlow<Boolean> = _carry

    private val courierIo = object : MeshCourier.Io {
        override fun now(): Long = System.currentTimeMillis()
        override fun identity(): MeshIdentity = this@Mesh.identity()
        override fun send(peerID: String, typed: ByteArray) {
            // With no handler the envelope is dropped.
            val h = handler ?: return
            // Send inline when already on the mesh thread; otherwise marshal onto it.
            if (Looper.myLooper() == h.looper) engine?.sendCourier(peerID, typed)
            else h.post { engine?.sendCourier(peerID, typed) }
        }
        override fun isDirect(peerID: String): Boolean = engine?.isDirectSession(peerID) == true
        // With no handler the block is never run.
        override fun post(delayMs: Long, block: () -> Unit) { handler?.postDelayed({ block() }, delayMs) }
        override fun deliver(senderPeerID: String, senderFingerprint: String, id: String, text: String, createdMs: Long) =
            this@Mesh.deliverMail(senderPeerID, senderFingerprint, id, text, createdMs)
        // Fingerprints are compared ignoring case; blocked keys may differ in case from incoming
        // ones.
        override fun isBlockedFingerprint(fingerprint: String): Boolean =
            _blocked.value.keys.any { it.equals(fingerprint, true) }
        // The outbox is republished only when markCarried reports a change, but the thread entry
        // is set to CARRIED either way.
        override fun taken(peerID: String, messageID: String, noFs: Boolean) {
            if (outbox.markCarried(messageID, noFs)) publishOutbox()
            updateDelivery(peerID, messageID, Delivery.CARRIED)
        }
        override fun changed() { saveCourierSoon() }
        override fun prekeyRotated() {
            // Refresh on the mesh thread.
            handler?.post { engine?.refreshPrekey() }
        }
        // Matching is lowercase. An outbox entry keeps a fingerprint when the entry's peer is a
        // prefix of it.
        override fun isKept(fingerprint: String): Boolean {
            val fp = fingerprint.lowercase()
            if (fp in MeshContacts.contacts.value) return true
            // An outbox entry addressed to this peer keeps its envelopes too.
            return outbox.entries.any { fp.startsWith(it.peer.lowercase()) }
        }
    }

    /** Store-carry-forward; Mesh supplies transport and clock. */
    internal val courier = MeshCourier(courierIo)

    // Bridge switches; all off by default.

    private val _bridge = MutableStateFlow(false)
    val bridgeSwitch: StateFlow<Boolean> = _bridge
    private val _bridgeSend = MutableStateFlow(MeshM4.SendMode.ANYONE)
    val bridgeSend: StateFlow<MeshM4.SendMode> = _bridgeSend
    private val _bridgeFetch = MutableStateFlow(false)
    val bridgeFetch: StateFlow<Boolean> = _bridgeFetch

    private val bridgeIo = object : MeshBridge.Io {
        override fun now(): Long = System.currentTimeMillis()
        override fun send(peerID: String, typed: ByteArray) { onMeshThread { engine?.sendCourier(peerID, typed) } }
        override fun isDirect(peerID: String): Boolean = engine?.isDirectSession(peerID) == true
        override fun post(delayMs: Long, block: () -> Unit) { handler?.postDelayed({ block() }, delayMs) }
        // A new SecureRandom is built on each call; the value is in [0, 1).
        override fun random(): Double = SecureRandom().nextDouble()
        override fun isBlockedFingerprint(fingerprint: String): Boolean =
            _blocked.value.keys.any { it.equals(fingerprint, true) }
        override fun isVerified(fingerprint: String): Boolean =
            MeshContacts.contacts.value.keys.any { it.equals(fingerprint, true) }
        override fun bridgeOn(): Boolean = bridgeSwitchOn()
        override fun chatOnline(): Boolean = getChatHook()?.online() == true
        override fun sendMode(): MeshM4.SendMode = _bridgeSend.value
        // Fetching stays off after a wipe, whatever the switch says.
        override fun fetchOn(): Boolean = _bridgeFetch.value && !wiped
        override fun myKeys(): List<String> = getChatHook()?.myKeys() ?: emptyList()
        // A timeout calls done(0) on the IO coroutine. A relay result is handed back on the mesh
        // thread.
        override fun relayPost(eventJson: String, id: String, kind: Int, done: (Int) -> Unit) {
            val ctx = appCtx
            io.launch {
                val want = RelayIo.publish(ctx, eventJson)
                val got = kotlinx.coroutines.withTimeoutOrNull(RelayIo.MESH_PERSIST_MS) {
                    kotlinx.coroutines.suspendCancellableCoroutine<Int> { k ->
                        M4RelayHandle.pumpFor(ctx).post(id, eventJson, want) { k.resume(it) { } }
                    }
                }
                if (got == null) done(0)
                else onMeshThread { done(got) }
            }
        }
        // A timed-out query reports an empty list, always on the mesh thread.
        override fun relayQuery(filter: String, done: (List<String>) -> Unit) {
            val ctx = appCtx
            io.launch {
                val got = kotlinx.coroutines.withTimeoutOrNull(RelayIo.MESH_PERSIST_MS) {
                    kotlinx.coroutines.suspendCancellableCoroutine<List<String>> { k ->
                        M4RelayHandle.pumpFor(ctx).query(filter) { k.resume(it) { } }
                    }
                }
                onMeshThread { done(got ?: emptyList()) }
            }
        }
        override fun deliverWraps(events: List<String>) { getChatHook()?.ingestWraps(events) }
        override fun changed() { publishM4() }
    }
    private val bridge = MeshBridge(bridgeIo)

    // Direct messages over the mesh; nearby delivery on by default.
    private val _dmNearby = MutableStateFlow(true)
    val dmNearby: StateFlow<Boolean> = _dmNearby

    private val dmIo = object : MeshDmWrap.Io {
        override fun now(): Long = System.currentTimeMillis()
        override fun send(peerID: String, typed: ByteArray) { onMeshThread { engine?.sendCourier(peerID, typed) } }
        override fun isDirect(peerID: String): Boolean = engine?.isDirectSession(peerID) == true
        override fun post(delayMs: Long, block: () -> Unit) { handler?.postDelayed({ block() }, delayMs) }
        override fun isBlockedFingerprint(fingerprint: String): Boolean =
            _blocked.value.keys.any { it.equals(fingerprint, true) }
        override fun dmOn(): Boolean = dmOnNow()
        override fun myStatic(): ByteArray = this@Mesh.identity().noisePublic
        override fun peerStatic(peerID: String): ByteArray? = engine?.remoteStatic(peerID)
        override fun dmSecrets(): List<ByteArray> = getChatHook()?.dmSecrets() ?: emptyList()
        override fun isCorrespondent(dmKey: String): Boolean = getChatHook()?.isCorrespondent(dmKey) == true
        override fun deliver(eventJson: String, done: (Boolean) -> Unit) {
            // Without a chat hook the wrap is refused at once.
            val hook = getChatHook() ?: run { done(false); return }
            // Report the result on the mesh thread when there is one.
            hook.ingestMeshWrap(eventJson) { ok ->
                if (handler == null) done(ok)
                else onMeshThread { done(ok) }
            }
        }
        // Returns 32 fresh random bytes on each call.
        override fun random32(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
        override fun dmNeighbour() {
            val hook = getChatHook() ?: return
            // The hook call runs on the IO scope, off the mesh thread.
            io.launch { hook.dmNeighbour() }
        }
        override fun late(wrapId: String, wrapJson: String) {
            val hook = getChatHook() ?: return
            io.launch { hook.late(wrapId, wrapJson) }
        }
        override fun changed() { publishM4() }
    }
    private val dmWrap = MeshDmWrap(dmIo)

    internal val window = BtcHeaderWindow()

    private val chainIo = object : MeshChainHint.Io {
        override fun now(): Long = System.currentTimeMillis()
        override fun send(peerID: String, typed: ByteArray) { onMeshThread { engine?.sendCourier(peerID, typed) } }
        override fun isDirect(peerID: String): Boolean = engine?.isDirectSession(peerID) == true
        override fun verifiedTip(): Long = window.tip
        override fun verifiedRaw(height: Long): ByteArray? = window.rawAt(height)
        override fun lowest(): Long = window.lowest
        override fun firstTime(height: Long): Long? = window.firstTime(height)
        override fun changed() { publishM4() }
    }
    internal val chain = MeshChainHint(chainIo)

    private val _m4 = MutableStateFlow(M4State())
    val m4: StateFlow<M4State> = _m4

}
