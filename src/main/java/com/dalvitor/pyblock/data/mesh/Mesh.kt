package com.dalvitor.pyblock.data.mesh

import android.Manifest
import kotlinx.coroutines.delay
import android.os.Bundle
import android.app.Application
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.data.diag.meshDiag
import com.dalvitor.pyblock.data.diag.moderationSection
import com.dalvitor.pyblock.data.net.ModerationOutbox
import java.io.IOException
import java.security.SecureRandom
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide mesh state. Engine callbacks come in through the listener, and the courier, bridge,
 * DM wrap and chain hint reach the engine through their Io objects.
 */
object Mesh {

    /**
     * Callbacks the chat layer supplies to the mesh. Everything but
     * ingestWraps, myKeys and online has an inert default.
     */
    interface ChatHook {
        fun ingestWraps(events: List<String>)
        fun myKeys(): List<String>
        fun online(): Boolean

        /**
         * With these defaults no key counts as a correspondent and no DM secrets exist. A hook
         * implementing only the three required members leaves the DM paths inert.
         */
        fun isCorrespondent(dmKey: String): Boolean = false

        fun dmSecrets(): List<ByteArray> = emptyList()

        fun dmWaiting(): Boolean = false

        fun dmNeighbour() {}

        fun bridgeArrived() {}

        fun dmReady(): Boolean = false

        fun dmLate(wrapId: String, event: String) {}

        /** Reports through [done] whether the wrap was taken; the default declines. */
        fun ingestMeshWrap(event: String, done: (Boolean) -> Unit) { done(false) }
    }

    /**
     * status starts at OFF.
     */
    enum class Status { OFF, NO_PERMISSION, BLUETOOTH_OFF, UNSUPPORTED, ON }

    /**
     * Twenty seconds.
     */
    private const val BACKGROUND_GRACE_MS = 20_000L

    const val PRIVATE_MAX_BYTES = 255
    const val MAX_NICKNAME = 32

    /**
     * One SharedPreferences file holds both the setting keys below and the trust store. Renaming
     * it, or any key string, strands values already saved under the old name.
     */
    private const val PREFS = "pyblock_mesh"
    private const val K_BLOCKED = "blocked"
    private const val K_NICK = "nickname"
    private const val K_BG = "background"
    private const val K_CARRY = "carry_others"
    private const val K_BRIDGE = "bridge"
    private const val K_BRIDGE_SEND = "bridge_send"
    private const val K_BRIDGE_FETCH = "bridge_fetch"
    private const val K_NEARBY = "nearby_notice"
    private const val K_DM_NEARBY = "dm_nearby"
    private const val TIMELINE_CAP = 1000
    private const val K_TRUST = "trust"
    private const val THREAD_CAP = 500

    /**
     * This must be assigned before any member that reads it, trustStore included. An earlier read
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var appCtx: Context
    internal var ble: MeshBle? = null
    @Volatile private var bridgeLiveNow = false
    @Volatile private var cachedIdentity: MeshIdentity? = null
    /** Set by the chat side (its NostrBridgeHook); null leaves the bridge and DM lanes inert. */
    @Volatile var chatHook: ChatHook? = null
    @Volatile internal var courierLoaded = false
    @Volatile internal var courierSavePosted = false
    internal var courierStore: MeshCourierStore? = null
    @Volatile internal var engine: MeshEngine? = null
    private var handler: Handler? = null
    internal var history: MeshHistoryStore? = null
    @Volatile internal var historyLoaded = false
    @Volatile internal var on = false
    @Volatile private var peersPosted = false
    private var reachPoll: Runnable? = null
    @Volatile private var sessionNick: String? = null
    private var stopPending: Runnable? = null
    private var thread: HandlerThread? = null
    @Volatile internal var wiped = false

    /**
     * StateFlow skips a value equal to the current one. Each update to these flows must therefore
     * publish a new, unequal value, or collectors will not see it.
     */
    private val _status = MutableStateFlow(Status.OFF)
    val status: StateFlow<Status> = _status
    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = _peers
    internal val _timeline = MutableStateFlow<List<MeshChatMessage>>(emptyList())
    val timeline: StateFlow<List<MeshChatMessage>> = _timeline
    internal val _threads = MutableStateFlow<Map<String, List<PrivateItem>>>(emptyMap())
    val threads: StateFlow<Map<String, List<PrivateItem>>> = _threads
    private val _unread = MutableStateFlow<Set<String>>(emptySet())
    val unread: StateFlow<Set<String>> = _unread
    /**
     * ConcurrentHashMap rejects null keys and values, so a missing entry can only read back as
     * null and never be stored as one.
     */
    private val names = ConcurrentHashMap<String, String>()
    private val fingerprints = ConcurrentHashMap<String, String>()
    private val _blocked = MutableStateFlow<Map<String, String>>(emptyMap())
    val blocked: StateFlow<Map<String, String>> = _blocked
    /**
     * Single calls are synchronized, but iterating this set still needs a synchronized block on
     * the set itself.
     */
    private val reported: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    // Prefs-backed trust store; falls back to an in-memory one if the prefs can't be opened.
    private val trustStore: MeshTrustStore by lazy {
        // Lazy caches whatever this block returns for the rest of the process. If it first runs
        // before appCtx is assigned, runCatching catches the uninitialized-property exception and
        // the in-memory store sticks, so no trust data persists.
        runCatching<MeshTrustStore> {
            PrefsTrustStore(appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
        }.getOrElse { MemoryMeshTrustStore() }
    }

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
    @Volatile private var quietUntil: Long? = null
    private var daySalt = 0L
    @Volatile private var lastHeaderSyncS: Long? = null
    @Volatile private var historySavePosted = false
    private var lastBridges = 0

    // The chat thread currently open on screen, if any.
    private var openThread: String? = null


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
        override fun changed() {
            // One save per second at most; saveCourierSoon clears the flag.
            if (courierSavePosted) return
            courierSavePosted = true
            io.launch { saveCourierSoon() }
        }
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
        override fun chatOnline(): Boolean = chatHook?.online() == true
        override fun sendMode(): MeshM4.SendMode = _bridgeSend.value
        // Fetching stays off after a wipe, whatever the switch says.
        override fun fetchOn(): Boolean = _bridgeFetch.value && !wiped
        override fun myKeys(): List<String> = chatHook?.myKeys() ?: emptyList()
        // The relay's answer is handed back on the mesh thread.
        override fun relayPost(eventJson: String, id: String, kind: Int, done: (Int?) -> Unit) {
            val ctx = appCtx
            io.launch { com.dalvitor.pyblock.data.mesh.relayPost(ctx, eventJson, id, done) }
        }
        override fun relayQuery(filter: String, done: (List<String>?) -> Unit) {
            val ctx = appCtx
            io.launch { com.dalvitor.pyblock.data.mesh.relayQuery(ctx, filter, done) }
        }
        override fun deliverWraps(events: List<String>) { chatHook?.ingestWraps(events) }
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
        override fun dmSecrets(): List<ByteArray> = chatHook?.dmSecrets() ?: emptyList()
        override fun isCorrespondent(dmKey: String): Boolean = chatHook?.isCorrespondent(dmKey) == true
        override fun deliver(eventJson: String, done: (Boolean) -> Unit) {
            // Without a chat hook the wrap is refused at once.
            val hook = chatHook ?: run { done(false); return }
            // Report the result on the mesh thread when there is one.
            hook.ingestMeshWrap(eventJson) { ok ->
                if (handler == null) done(ok)
                else onMeshThread { done(ok) }
            }
        }
        // Returns 32 fresh random bytes on each call.
        override fun random32(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
        override fun dmNeighbour() {
            val hook = chatHook ?: return
            // The hook call runs on the IO scope, off the mesh thread.
            io.launch { hook.dmNeighbour() }
        }
        override fun late(wrapId: String, wrapJson: String) {
            val hook = chatHook ?: return
            io.launch { dmLate(hook, wrapId, wrapJson) }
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

    /** Delivery state of a private message. */
    enum class Delivery { SENDING, SENT, DELIVERED, READ, FAILED, QUEUED, CARRIED }

    /** One private-thread row: the message plus its delivery state. */
    data class PrivateItem(
        val message: MeshChatMessage,
        val delivery: Delivery,
    )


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

    /** Snapshot of the live mesh statistics; [hops] maps a hop count to how many peers were reached that way. */
    data class StatusSnapshot(
        val nearby: Int = 0,
        val direct: Int = 0,
        val heardToday: Int = 0,
        val hops: Map<Int, Int> = emptyMap(),
        val relaysWaiting: Int = 0,
        val relayBytes: Int = 0,
        val links: Int = 0,
        val outbox: Int = 0,
        val scanMode: MeshM1.ScanMode = MeshM1.ScanMode.FOREGROUND,
        val background: Boolean = false,
        val backgroundRunning: Boolean = false,
        val autoStopped: Boolean = false,
        val quietMs: Long = 0L,
        val rekeys: Int = 0,
        val carrying: Int = 0,
        val carryingBytes: Long = 0,
        val pickedUp: Int = 0,
    )

    /** Trust store backed by SharedPreferences, mirrored in memory. */
    private class PrefsTrustStore(private val p: SharedPreferences) : MeshTrustStore {
        // In-memory copy of the pins, so lookups don't read the prefs file.
        private var mem = MemoryMeshTrustStore()
        init {
            // Corrupt stored JSON leaves the store empty instead of throwing from the constructor.
            runCatching {
                val o = JSONObject(p.getString("trust", null) ?: "{}")
                // Entries whose value is not valid hex of exactly 32 bytes are skipped.
                o.keys().forEach { fp ->
                    o.optString(fp).hexToBytes()?.takeIf { it.size == 32 }?.let { mem.put(fp, it) }
                }
            }
        }
        override fun get(fingerprint: String) = mem.get(fingerprint)
        @Synchronized
        @Throws(JSONException::class)
        override fun put(fingerprint: String, signingKey: ByteArray) {
            // An identical key already pinned returns early, so the prefs file is not rewritten.
            if (mem.get(fingerprint)?.contentEquals(signingKey) == true) return
            mem.put(fingerprint, signingKey)
            // The stored JSON is read again rather than built from memory; a missing or
            // unparseable value starts from an empty object.
            val o = runCatching { JSONObject(p.getString("trust", null) ?: "{}") }.getOrDefault(JSONObject())
            // Remove before put so a re-pinned fingerprint moves to the end of the key order and
            // counts as newest for eviction.
            o.remove(fingerprint); o.put(fingerprint, signingKey.toHex())
            // Cap the set at 256, dropping the oldest entries — JSONObject keys() keeps insertion
            // order, so this is a crude FIFO eviction.
            while (o.length() > 256) o.remove(o.keys().next())
            // apply() writes asynchronously, unlike clear().
            p.edit().putString("trust", o.toString()).apply()
        }

        /** Forget every pin. Commits synchronously. */
        @Synchronized
        fun clear(): Boolean {
            mem = MemoryMeshTrustStore()
            return p.edit().remove("trust").commit()
        }
    }

    /** Loads the stored identity once, falling back to a random one if loading fails. */
    fun identity(): MeshIdentity {
        // Double-checked locking: the volatile read skips the lock once set, and the second check
        // under the lock stops two threads from loading or drawing different identities.
        cachedIdentity?.let { return it }
        synchronized(this) {
            cachedIdentity?.let { return it }
            // Any failure while loading yields a random identity, which is then cached and
            // returned for the rest of the process.
            val loaded = runCatching { MeshIdentity.load(appCtx) }.getOrNull()
            val id = loaded ?: MeshIdentity.random()
            cachedIdentity = id
            return id
        }
    }
    // Announced nickname: the user's chosen name, or — absent one — a random
    // name per session. Random is cached per process so the name stays stable
    // for the session's lifetime.
    fun nickname(): String =
        customNickname() ?: sessionNick ?: MeshM1.randomNickname().also { sessionNick = it }
    fun customNickname(): String? {
        val prefs = appCtx.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE)
        // Blank or whitespace-only stored names count as no custom name.
        val own = prefs.getString("nickname", null)?.trim()?.takeIf { it.isNotEmpty() }
        if (own == null) return null
        // A stored old-style default name is dropped so a fresh random name is used instead.
        if (MeshM1.isOldDefault(own)) {
            prefs.edit().remove("nickname").apply()
            return null
        }
        // Names stored longer than 32 characters are cut to 32 on read, matching the cap in
        // setNickname.
        return own.take(32)
    }

    /** Draws a new random nickname for the rest of this session. */
    private fun redrawNickname() { sessionNick = MeshM1.randomNickname() }
    /** A fresh random default nickname. */
    fun defaultNickname(): String = MeshM1.randomNickname()
    /** Empty = fall back to a random nickname per session. */
    fun setNickname(raw: String) {
        // For example, "  Ann  " is stored as "Ann"; input that is only spaces clears the stored
        // name.
        val cleaned = raw.trim().take(32)
        val prefs = appCtx.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE)
        (if (cleaned.isEmpty()) prefs.edit().remove("nickname")
            else prefs.edit().putString("nickname", cleaned)).apply()
        // This is read after the write, so the engine gets the effective name, which is the random
        // session name when the custom one was cleared.
        val nick = nickname()
        // The engine is read when the posted task runs, not now. With no handler nothing is
        // posted; with no engine the task does nothing.
        handler?.post { engine?.setNickname(nick) }
    }

    private fun loadBlocked() {
        val raw = appCtx.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE)
            .getString("blocked", null) ?: return
        // Unparseable JSON leaves an empty block list. A missing key returns early and keeps the
        // current map.
        _blocked.value = runCatching {
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { o.optString(it) }
        }.getOrDefault(emptyMap())
    }

    private fun saveBlocked() {
        val o = JSONObject()
        for ((fp, name) in _blocked.value) o.put(fp, name)
        appCtx.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE)
            .edit().putString("blocked", o.toString()).apply()
    }

    fun ensureSession(peerID: String) {
        if (offAir) return
        handler?.post { engine?.ensureSession(peerID) }
    }

    fun isBlockedPeer(peerID: String): Boolean {
        val fp = fingerprintOf(peerID) ?: return false
        return _blocked.value.containsKey(fp)
    }

    private fun pushBlocked() {
        // The key set is captured here, so the engine gets the set as it was at call time, even if
        // _blocked changes before the task runs.
        val fps = _blocked.value.keys
        handler?.post { engine?.setBlockedFingerprints(fps) }
    }

    /** Blocks the peer's fingerprint, drops its messages, thread and queued mail, and reports it. */
    fun block(peerID: String) {
        // A peer without a known fingerprint can't be blocked; nothing is changed or reported.
        val fp = fingerprintOf(peerID) ?: return
        _blocked.update { it + (fp to nameOf(peerID)) }
        saveBlocked()
        pushBlocked()
        _timeline.update { list -> list.filter { it.senderPeerID != peerID } }
        _threads.update { it - peerID }
        _unread.update { it - peerID }
        outbox.dropPeer(peerID)
        publishOutbox()
        report("block", fp, null)
    }

    fun unblock(fingerprint: String) {
        // Messages, threads and queued mail dropped by block are not restored here.
        _blocked.update { it - fingerprint }
        saveBlocked()
        pushBlocked()
    }

    fun reportMessage(m: MeshChatMessage) {
        // The id is recorded before the message leaves the timeline. The report is sent only when
        // the sender's fingerprint is known, but the message is removed either way.
        reported.add(m.id)
        _timeline.update { list -> list.filter { it.id != m.id } }
        fingerprintOf(m.senderPeerID)?.let { report("report", it, "mesh:${m.id}") }
    }

    private fun report(kind: String, fingerprint: String, messageId: String?) {
        ModerationOutbox.submit(kind, fingerprint, messageId)
    }

    /** The user's mesh switch; turning it on starts the radio, off stops it. */
    var enabled: Boolean
        get() = on
        set(v) {
            if (!::appCtx.isInitialized) return
            on = v
            appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", v).apply()
            publishEnabled()
            if (v) start() else stopEngine(silent = false)
        }
    val connectedCount: Int get() = _peers.value.count { it.isConnected }

    /** Call once at app start: loads the autorun flag and self-starts if the user
     *  left the mesh on. */
    fun init(ctx: Context) {
        // A repeat call returns at once, so only the first context is kept and start() runs at
        // most once.
        if (::appCtx.isInitialized) return
        appCtx = ctx.applicationContext
        loadBlocked()
        startHistory()
        startContacts()
        MeshCourierStore(appCtx).also { cs ->
            courierStore = cs
            io.launch { cs.load()?.let { courier.restore(it) }; courierLoaded = true }
        }
        val prefs = appCtx.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE)
        on = prefs.getBoolean("on", false)
        _background.value = prefs.getBoolean("background", false)
        // The set is copied because a set returned by SharedPreferences must not be modified.
        _nearbyOptIn.value = prefs.getStringSet("nearby_notice", emptySet())?.toSet() ?: emptySet()
        val carryPref = prefs.getBoolean("carry_others", true)
        _carry.value = carryPref
        courier.carryOn = carryPref
        _bridge.value = prefs.getBoolean("bridge", false)
        _bridgeSend.value = MeshM4.SendMode.of(prefs.getString("bridge_send", null))
        _bridgeFetch.value = prefs.getBoolean("bridge_fetch", false)
        _dmNearby.value = prefs.getBoolean("dm_nearby", true)
        MeshTxOutbox.init(appCtx)
        // Create the foreground service's notification channel up front.
        MeshForegroundService.ensureChannel(appCtx)
        publishEnabled()
        watchAdapter()
        watchScreen()
        // The radio starts last, after every preference and the block list have been loaded.
        if (on) start()
    }

    /** Log Bluetooth adapter state changes. */
    private fun watchAdapter() {
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: android.content.Intent?) {
                // A broadcast without the extra yields ERROR, which adapterState prints as a plain
                // number.
                val st = intent?.getIntExtra(
                    android.bluetooth.BluetoothAdapter.EXTRA_STATE,
                    android.bluetooth.BluetoothAdapter.ERROR,
                ) ?: return
                MeshLog.e("radio bluetooth adapter → ${adapterState(st)}")
                // The radio follows the adapter: up again when it comes on, down when it goes off.
                if (st == android.bluetooth.BluetoothAdapter.STATE_ON && on && engine == null) start()
                if (st == android.bluetooth.BluetoothAdapter.STATE_OFF && engine != null) {
                    stopEngine(silent = true)
                    _status.value = Status.BLUETOOTH_OFF
                }
            }
        }
        // Registration failures are ignored; state changes then go unlogged.
        runCatching {
            ContextCompat.registerReceiver(
                appCtx, receiver,
                IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    internal fun adapterState(s: Int): String = when (s) {
        android.bluetooth.BluetoothAdapter.STATE_OFF -> "off"
        android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF -> "turning off"
        android.bluetooth.BluetoothAdapter.STATE_ON -> "on"
        android.bluetooth.BluetoothAdapter.STATE_TURNING_ON -> "turning on"
        else -> s.toString()
    }

    /** Copyable debug block with device and mesh facts for bug reports. */
    fun diagnosticsReport(appVersion: String): String {
        val e = engine
        val h = handler
        val linkCount = if (e != null && h != null) {
            // The link count is read on the handler's thread. The wait is capped at 500 ms, and a
            // timeout or failure shows "?". Called from that same thread, the task can't run
            // first, so it waits the full 500 ms.
            val f = FutureTask { e.linkCount }
            h.post(f)
            runCatching { f.get(500, TimeUnit.MILLISECONDS) }.getOrNull()
        } else null
        val peerList = _peers.value
        // This report can be built before init, so the Bluetooth and permission checks are skipped
        // until the context exists.
        val ctxReady = ::appCtx.isInitialized
        val base = "PyBLOCK SHA-256 Android mesh diagnostics\n" +
            "app $appVersion · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}\n" +
            "mesh ${if (on) "on" else "off"} · status ${_status.value} · radio ${if (engine != null) "running" else "stopped"} · " +
            "bluetooth ${if (ctxReady && bluetoothOn(appCtx)) "on" else "off"} · " +
            "permissions ${if (ctxReady && hasPermissions(appCtx)) "ok" else "missing"}\n" +
            "peers ${peerList.size} · direct ${peerList.count { it.isConnected }} · direct links ${linkCount ?: "?"}"
        return meshDiag.report(base) + moderationSection(ModerationOutbox.waiting)
    }

    fun setNearbyNotice(fingerprint: String, on: Boolean) {
        val fp = fingerprint.lowercase()
        _nearbyOptIn.update { if (on) it + fp else it - fp }
        // Before appCtx is set the opt-in lives only in memory. apply writes it to disk
        // asynchronously.
        if (::appCtx.isInitialized) {
            appCtx.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE).edit()
                .putStringSet("nearby_notice", _nearbyOptIn.value).apply()
        }
    }

    private fun checkNearby(now: Long) {
        if (engine == null || offAir) return
        val verified = MeshContacts.verifiedPeers.value
        val optIn = _nearbyOptIn.value
        // This lock guards both lastPresentAt and lastNoticeAt. newIdentity clears them under the
        // same lock.
        synchronized(lastPresentAt) {
            val byId = peers.value.associateBy { it.peerID }
            for ((peerId, contact) in verified) {
                val fp = contact.fingerprint.lowercase()
                val lastSeen = lastPresentAt[fp]
                // Example: last sighting 10 s ago gives a gap of 7000 ms. A contact never sighted
                // gets Long.MAX_VALUE.
                val gap = lastSeen?.let { now - it - 3000 } ?: Long.MAX_VALUE
                val freshAt = byId[peerId]?.provenAt ?: 0L
                if (!MeshHardening.presenceFresh(now - freshAt)) {
                    // Stale presence only keeps a recent sighting alive.
                    if (gap >= 600_000L) continue
                    lastPresentAt[fp] = now
                    continue
                }
                if (fp in optIn) {
                    val due = MeshM1.nearbyNotice(
                        gap,
                        lastNoticeAt[fp]?.let { now - it }
                    )
                    if (due) {
                        lastNoticeAt[fp] = now
                        // In-app banner while visible, system notification otherwise.
                        if (visible) _nearbyEvents.tryEmit(contact.name)
                        else MeshNotices.nearby(appCtx, contact.name)
                    }
                }
                // Updated after the notice check so that gap measures time since the previous
                // sighting, not this one.
                lastPresentAt[fp] = now
            }
        }
    }

    internal fun refreshStatus() {
        val now = System.currentTimeMillis()
        val link = _peers.value
        if (link.isNotEmpty()) lastPeerAt = now

        // Distinct peers over the day: salted hashes, cleared and re-salted
        // when the day changes.
        val day = now / 86_400_000L
        synchronized(heard) {
            if (day != heardDay) {
                heardDay = day
                heard.clear()
                daySalt = SecureRandom().nextLong()
            }
            // Only hashes of salt plus peer ID are kept. A new salt each day makes hashes from
            // different days unrelated. Two IDs with the same hash count once.
            for (peer in link) heard.add((daySalt.toString() + peer.peerID).hashCode())
        }
        // Nearby notices for opted-in verified contacts.
        checkNearby(now)

        // Hop counts: connected peers are 0, others come from the reach table.
        val estimate = MeshReach.info.value
        // Maps hop count to number of peers. Example: two connected peers and one at 2 hops give
        // {0: 2, 2: 1}. Unconnected peers with no reach entry are left out.
        val level = link.mapNotNull {
            if (it.isConnected) 0 else estimate[it.peerID]?.hops
        }.groupingBy { it }.eachCount()
        val connected = link.count { it.isConnected }
        val distinct = synchronized(heard) { heard.size }

        val snapshot = StatusSnapshot(
            nearby = link.size,
            direct = connected,
            heardToday = distinct,
            hops = level,
            outbox = outbox.size,
            scanMode = _scanMode.value,
            background = _background.value,
            backgroundRunning = MeshForegroundService.running.value,
            autoStopped = _autoStopped.value,
            quietMs = quietUntil?.let { maxOf(0L, it - now) } ?: 0L,
            carrying = courier.heldCount,
            carryingBytes = courier.heldBytes,
            pickedUp = courier.pickedUp
        )
        val h = handler
        val eng = engine
        if (h != null && eng != null) {
            // Engine stats are read on the mesh handler thread.
            h.post {
                // Engine is read again here because it may have been cleared between the post and
                // this run. Without stats the base snapshot is published.
                val stats = engine?.stats()
                _statusSnapshot.value = if (stats == null) snapshot else snapshot.copy(
                    relaysWaiting = stats.relaysWaiting,
                    relayBytes = stats.relayBytes,
                    links = stats.links,
                    rekeys = stats.rekeys
                )
            }
            return
        }
        _statusSnapshot.value = snapshot
    }

    /**
     * Replaces the mesh identity: stops the mesh, wipes the stored mesh state,
     * contacts and keys, and stays off air until quietUntil, after which the
     * mesh restarts if it is on and visible.
     *
     * @return the residue count reported by MeshPanic.
     */
    fun newIdentity(ctx: Context): Int {
        val app = ctx.applicationContext
        MeshForegroundService.stop(app)
        // Set before the wipe so status snapshots taken during it already report the quiet time.
        quietUntil = System.currentTimeMillis() + MeshM1.newIdentityQuietMs()
        val residue = MeshPanic.run(
            { stopSilentlyNow() },
            listOf<() -> Int>(
                {
                    // Ids are collected from the cleared entries before publishing, so the thread
                    // update below can still find them.
                    val dropped = outbox.clear().map { it.id }.toSet()
                    publishOutbox()
                    // Own messages that were still queued are marked failed.
                    _threads.update { threads ->
                        threads.mapValues { (_, items) ->
                            items.map {
                                if (it.message.id in dropped && it.message.mine)
                                    it.copy(delivery = Delivery.FAILED)
                                else it
                            }
                        }
                    }
                    _caps.value = emptyMap()
                    _liveCaps.value = emptyMap()
                    _sessionHashes.value = emptyMap()
                    _nearbyOptIn.value = emptySet()
                    synchronized(lastPresentAt) {
                        lastPresentAt.clear()
                        lastNoticeAt.clear()
                    }
                    app.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE).edit()
                        .remove("nearby_notice").commit()
                    0
                },
                { MeshTxRelay.wipe(app) },
                {
                    MeshPayRequests.wipe()
                    0
                },
                {
                    courier.wipe()
                    (courierStore ?: MeshCourierStore(app)).destroy()
                },
                {
                    bridge.wipe()
                    chain.wipe()
                    dmWrap.wipe()
                    bridgeLiveNow = false
                    publishM4()
                    0
                },
                { MeshContacts.wipe(app) },
                { if ((trustStore as? PrefsTrustStore)?.clear() == false) 1 else 0 },
                { MeshIdentity.wipe(app) }
            ),
            {
                cachedIdentity = MeshIdentity.replaced(app, cachedIdentity)
                redrawNickname()
            }
        )
        meshDiag.log(
            "mesh: new identity (residue $residue), back on air in " +
                "${(quietUntil!! - System.currentTimeMillis()) / 1000} s"
        )
        ensureThread().postDelayed({
            quietUntil = null
            // The restart waits for both flags at the time the delay fires, not at the time of the
            // call.
            if (on && visible) {
                start()
                if (_background.value) MeshForegroundService.start(app)
            }
        }, maxOf(0L, quietUntil!! - System.currentTimeMillis()))
        return residue
    }

    /**
     * Stops engine and BLE on the mesh handler thread, waiting at most 3 s,
     * then clears the published peers and status.
     */
    private fun stopSilentlyNow() {
        val h = handler
        if (h != null) {
            val latch = CountDownLatch(1)
            h.post {
                val eng = engine
                val b = ble
                // Fields are nulled before stopping so later handler tasks see no engine. Each
                // stop is wrapped so a throw cannot skip the other stop or the countDown.
                engine = null
                ble = null
                runCatching { eng?.stop(true) }
                runCatching { b?.stop() }
                latch.countDown()
            }
            // If called on the mesh handler thread, the posted stop cannot run until this returns,
            // so the wait always takes the full 3 s. After a timeout the published state below is
            // cleared anyway.
            latch.await(3L, TimeUnit.SECONDS)
        }
        _peers.value = emptyList()
        MeshReach.clear()
        _status.value = Status.OFF
    }

    private fun publishEnabled() {
        _enabledState.value = enabled
    }

    /**
     * Android 12 and later need the three Bluetooth runtime permissions. Older versions need fine
     * location for BLE scanning.
     */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasPermissions(ctx: Context): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(ctx, it) ==
                PackageManager.PERMISSION_GRANTED
        }

    fun bluetoothOn(ctx: Context): Boolean {
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        // Reports false when there is no Bluetooth adapter.
        @Suppress("MissingPermission") val enabled = adapter?.isEnabled == true
        return enabled
    }

    fun foreground() {
        visible = true
        if (!::appCtx.isInitialized) return
        // Cancel a pending idle stop before it fires
        val pending = stopPending
        // Cancels a pending idle stop so it does not fire after returning to the foreground.
        if (pending != null) handler?.removeCallbacks(pending)
        stopPending = null
        _autoStopped.value = false
        // Starts only when no engine exists, so repeated foreground calls do not start twice.
        if (on && engine == null) start()
        // BLE work runs on the mesh handler thread.
        handler?.post { ble?.setForeground(true) }
        if (on && _background.value && engine != null && !offAir) {
            MeshForegroundService.start(appCtx)
        }
    }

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

    // ---- lifecycle ----

    private const val TICK_MS = 5_000L

    /** A new identity keeps the radio quiet until [quietUntil] passes. */
    private val offAir: Boolean get() = quietUntil != null

    private fun prefs() = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The mesh thread's handler, started on first use; engine, radio and lanes run there. */
    internal fun ensureThread(): Handler {
        handler?.let { return it }
        synchronized(this) {
            handler?.let { return it }
            val t = HandlerThread("mesh").also { it.start() }
            thread = t
            return Handler(t.looper).also { handler = it }
        }
    }

    /** Runs [block] on the mesh thread: at once when already there, else posted. */
    internal fun onMeshThread(block: () -> Unit) {
        val h = handler ?: return
        if (Looper.myLooper() == h.looper) block() else h.post(block)
    }

    /**
     * Starts the engine and the radio when the mesh is on, allowed and Bluetooth is up; otherwise
     * [status] says what is missing.
     */
    fun start() {
        if (!::appCtx.isInitialized || !on || offAir || wiped) return
        val ctx = appCtx
        val missing = when {
            (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter == null ||
                !ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) -> Status.UNSUPPORTED
            !hasPermissions(ctx) -> Status.NO_PERMISSION
            !bluetoothOn(ctx) -> Status.BLUETOOTH_OFF
            else -> null
        }
        if (missing != null) { _status.value = missing; return }
        val h = ensureThread()
        h.post {
            if (engine != null || !on) return@post
            val e = MeshEngine(
                identity(), nickname(), HandlerMeshScheduler(h), listener, trustStore,
                caps = { MeshM5.ourCaps(_carry.value, bridgeLiveNow, dmOnNow()) },
                prekey = { courier.prekeyPayload() },
            )
            e.setBlockedFingerprints(_blocked.value.keys)
            val b = MeshBle(ctx, h, e, duty = ::scanDuty, foreground = visible)
            // Set before the radio starts, since its first callbacks read it.
            engine = e
            if (!b.start()) {
                engine = null
                e.stop(true)
                _status.value = Status.BLUETOOTH_OFF
                return@post
            }
            ble = b
            _status.value = Status.ON
            lastPeerAt = System.currentTimeMillis()
            reachPoll?.let { h.removeCallbacks(it) }
            reachPoll = object : Runnable {
                override fun run() {
                    if (engine == null) return
                    meshTick()
                    h.postDelayed(this, TICK_MS)
                }
            }.also { h.postDelayed(it, TICK_MS) }
            if (_background.value) MeshForegroundService.start(ctx)
        }
    }

    /** Stops the engine and the radio; the user's switch stays as it is. */
    private fun stopEngine(silent: Boolean) {
        handler?.let { h ->
            h.post {
                reachPoll?.let { h.removeCallbacks(it) }
                reachPoll = null
                val e = engine
                val b = ble
                engine = null
                ble = null
                runCatching { e?.stop(silent) }
                // A moment for the goodbye to leave before the links close.
                h.postDelayed({ runCatching { b?.stop() } }, if (silent) 0L else 250L)
            }
        }
        if (::appCtx.isInitialized) MeshForegroundService.stop(appCtx)
        _peers.value = emptyList()
        MeshReach.clear()
        _status.value = Status.OFF
    }

    /**
     * The app left the screen: scan slower, and unless the background mode keeps the mesh
     * running, stop after [BACKGROUND_GRACE_MS].
     */
    fun background() {
        visible = false
        if (!::appCtx.isInitialized) return
        handler?.post { ble?.setForeground(false) }
        if (_background.value) {
            if (on && engine != null && !offAir) MeshForegroundService.start(appCtx)
            return
        }
        val h = handler ?: return
        stopPending?.let { h.removeCallbacks(it) }
        stopPending = Runnable {
            stopPending = null
            if (!visible) stopEngine(silent = false)
        }.also { h.postDelayed(it, BACKGROUND_GRACE_MS) }
    }

    /** Follows the app on and off the screen, for the scan rate and the idle stop. */
    private fun watchScreen() {
        (appCtx as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) { if (started++ == 0) foreground() }
            override fun onActivityStopped(activity: Activity) { if (--started == 0) background() }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** The scan duty cycle for now, from screen state and battery; also published as [scanMode]. */
    private fun scanDuty(): Pair<Int, Int> {
        val (battery, charging) = MeshPower.battery(appCtx)
        _scanMode.value = MeshM1.scanMode(visible, battery, charging)
        return MeshM1.scanDuty(visible, battery, charging)
    }

    /** The 5 s mesh tick: link RSSI for reach, the outbox and lanes, status, and the idle stop. */
    private fun meshTick() {
        val now = System.currentTimeMillis()
        ble?.readRssi()
        outboxTick(now)
        bridge.tick()
        dmWrap.tick()
        chain.tick()
        publishM4()
        refreshStatus()
        if (MeshM4.syncDue(lastHeaderSyncS, now / 1000)) {
            lastHeaderSyncS = now / 1000
            val ctx = appCtx
            io.launch { m4Tick(ctx) }
        }
        // Off screen and alone too long, or the battery nearly empty: the mesh stops itself.
        if (!visible && _background.value) {
            val (battery, charging) = MeshPower.battery(appCtx)
            if (MeshM1.autoStop(now - lastPeerAt, battery, charging)) {
                _autoStopped.value = true
                stopEngine(silent = false)
            }
        }
    }

    /** Whether the foreground service that keeps the mesh alive in the background is up. */
    val backgroundRunning: StateFlow<Boolean> get() = MeshForegroundService.running

    /** The background mode: keeps the mesh running under a foreground service while the app is closed. */
    fun setBackground(ctx: Context, on: Boolean) {
        val app = ctx.applicationContext
        _background.value = on
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_BG, on).apply()
        if (on) {
            _autoStopped.value = false
            if (this.on && engine != null && !offAir) MeshForegroundService.start(app)
        } else {
            MeshForegroundService.stop(app)
            if (!visible) background()
        }
    }

    // ---- settings ----

    fun setCarry(on: Boolean) {
        _carry.value = on
        courier.carryOn = on
        if (::appCtx.isInitialized) prefs().edit().putBoolean(K_CARRY, on).apply()
        // The courier bit goes out with our capabilities.
        onMeshThread { engine?.refreshCaps() }
    }

    fun setDmNearby(on: Boolean) {
        _dmNearby.value = on
        if (::appCtx.isInitialized) prefs().edit().putBoolean(K_DM_NEARBY, on).apply()
        onMeshThread {
            if (!on) dmWrap.switchedOff()
            engine?.refreshCaps()
        }
    }

    fun setBridge(on: Boolean) {
        _bridge.value = on
        if (::appCtx.isInitialized) prefs().edit().putBoolean(K_BRIDGE, on).apply()
        if (!on) bridge.bridgeTurnedOff()
        publishM4()
    }

    fun setBridgeSend(mode: MeshM4.SendMode) {
        _bridgeSend.value = mode
        if (::appCtx.isInitialized) prefs().edit().putString(K_BRIDGE_SEND, mode.key).apply()
    }

    fun setBridgeFetch(on: Boolean) {
        _bridgeFetch.value = on
        if (::appCtx.isInitialized) prefs().edit().putBoolean(K_BRIDGE_FETCH, on).apply()
    }

    internal fun bridgeSwitchOn(): Boolean = _bridge.value && !wiped

    /** DMs go over the mesh when the switch is on and the chat side is ready for them. */
    internal fun dmOnNow(): Boolean = _dmNearby.value && !wiped && chatHook?.dmReady() == true

    /** Largest private line for [peerID], in UTF-8 bytes: long text only for peers that take it. */
    fun privateLimit(peerID: String): Int = MeshM1.privateLimit(MeshM1.hasLongText(_liveCaps.value[peerID]))

    // ---- publishing ----

    /** Publishes the bridge, chain hint and DM counters, and our changed capabilities. */
    internal fun publishM4() {
        val live = bridge.live()
        val bridges = bridge.bridgesInReach()
        _m4.value = M4State(
            bridges, bridge.postedThisHour, bridge.fetchedForContacts, live,
            chain.hintHeight, chain.hintSeenAtS, dmWrap.sentNearby, dmWrap.receivedNearby,
        )
        // A bridge came into reach: the chat side may hand over what waits.
        if (bridges > lastBridges) chatHook?.let { hook -> io.launch { hook.bridgeArrived() } }
        lastBridges = bridges
        if (live != bridgeLiveNow) {
            bridgeLiveNow = live
            onMeshThread { engine?.refreshCaps() }
        }
    }

    internal fun publishOutbox() {
        _outbox.value = outbox.entries
        saveHistorySoon()
    }

    /** Publishes the latest coalesced peer list and tells the lanes who is here. */
    internal fun publishPeerList() {
        val list = pendingPeers
        _peers.value = list
        val ids = list.map { it.peerID }.toSet()
        val direct = list.filter { it.isConnected }.map { it.peerID }.toSet()
        onMeshThread {
            courier.peersNow(ids)
            bridge.peersNow(ids)
            chain.peersNow(ids)
            dmWrap.peersNow(ids, direct)
            // Sessions with the peers in reach serve every lane that wants them.
            val want = courier.wantsSessions() || bridge.wantsSessions() || dmWrap.wantsSessions() ||
                chatHook?.dmWaiting() == true
            if (want) direct.forEach { engine?.ensureSession(it) }
        }
        refreshStatus()
        // A returning peer gets what waits for it at once.
        publishPeerTick()
    }

    /** Sends what the outbox says is due, fails what expired, and lets the courier carry the rest. */
    internal fun outboxTick(now: Long = System.currentTimeMillis()) {
        val present = _peers.value.map { it.peerID }.toSet()
        val plan = outbox.tick(now, present)
        for (e in plan.expired) if (!e.carried) updateDelivery(e.peer, e.id, Delivery.FAILED)
        onMeshThread {
            for (e in plan.send) {
                if (engine?.sendPrivate(e.peer, e.id, e.text) == false) updateDelivery(e.peer, e.id, Delivery.FAILED)
            }
            courier.tick(outbox.entries, present)
        }
        if (plan.send.isNotEmpty() || plan.expired.isNotEmpty()) publishOutbox()
    }

    internal fun outboxAck(peerID: String, messageID: String) {
        if (outbox.ack(peerID, messageID)) publishOutbox()
    }

    internal fun updateDelivery(peerID: String, messageID: String, delivery: Delivery) {
        _threads.update { ts ->
            val list = ts[peerID] ?: return@update ts
            ts + (peerID to list.map {
                // A read or delivered line never falls back to an earlier state.
                if (it.message.id != messageID || it.delivery == Delivery.READ ||
                    (it.delivery == Delivery.DELIVERED && delivery != Delivery.READ)) it
                else it.copy(delivery = delivery)
            })
        }
        saveHistorySoon()
    }

    /** Queues a line that failed once more. */
    fun resend(peerID: String, messageID: String) {
        val item = _threads.value[peerID]?.firstOrNull { it.message.id == messageID && it.message.mine } ?: return
        val now = System.currentTimeMillis()
        val accepted = outbox.admit(MeshOutbox.Entry(messageID, peerID, item.message.content, now))
        val live = _peers.value.any { it.peerID == peerID }
        updateDelivery(peerID, messageID, when {
            !accepted -> Delivery.FAILED
            live -> Delivery.SENDING
            else -> Delivery.QUEUED
        })
        if (accepted) {
            publishOutbox()
            outboxTick(now)
        }
    }

    // ---- threads and history ----

    internal fun appendThread(peerID: String, item: PrivateItem) {
        _threads.update { ts -> ts + (peerID to ((ts[peerID] ?: emptyList()) + item).takeLast(THREAD_CAP)) }
        saveHistorySoon()
    }

    internal fun appendTimeline(m: MeshChatMessage) {
        _timeline.update { list ->
            if (list.any { it.id == m.id }) list
            else (list + m).sortedWith(AppendTimelineComparator()).takeLast(TIMELINE_CAP)
        }
        saveHistorySoon()
    }

    /** A courier envelope opened for us: it lands in the thread like a direct line. */
    internal fun deliverMail(senderPeerID: String, senderFingerprint: String, id: String, text: String, createdMs: Long) {
        fingerprints[senderPeerID] = senderFingerprint.lowercase()
        listener.onPrivateMessage(senderPeerID, MeshChatMessage(id, senderPeerID, nameOf(senderPeerID), text, createdMs, mine = false))
    }

    /** Opens the history store and brings back the room, threads, names, outbox and caps. */
    private fun startHistory() {
        val store = MeshHistoryStore(appCtx)
        history = store
        io.launch {
            store.load()?.let { s ->
                val room = s.room.map { MeshHistoryCodec.chat(it) }
                _timeline.update { cur ->
                    (room + cur).distinctBy { it.id }.sortedWith(RestoreTimelineComparator()).takeLast(TIMELINE_CAP)
                }
                _threads.update { cur ->
                    val saved = s.threads.mapValues { (_, v) -> v.map { PrivateItem(MeshHistoryCodec.chat(it), MeshHistoryCodec.delivery(it)) } }
                    (saved.keys + cur.keys).associateWith { k ->
                        ((saved[k] ?: emptyList()) + (cur[k] ?: emptyList())).distinctBy { it.message.id }
                    }
                }
                s.names.forEach { (k, v) -> names.putIfAbsent(k, v) }
                _caps.update { s.caps + it }
                outbox.restore(s.outbox)
                _outbox.value = outbox.entries
            }
            historyLoaded = true
        }
    }

    /** Saves the history a second after the latest change. */
    private fun saveHistorySoon() {
        if (!historyLoaded || wiped || historySavePosted) return
        historySavePosted = true
        io.launch {
            delay(1000L)
            historySavePosted = false
            if (wiped) return@launch
            history?.save(MeshHistoryCodec.Snapshot(
                room = _timeline.value.map { MeshHistoryCodec.msg(it) },
                threads = _threads.value.mapValues { (_, v) -> v.map { MeshHistoryCodec.msg(it.message, it.delivery) } },
                names = HashMap(names),
                outbox = outbox.entries,
                caps = _caps.value,
            ))
        }
    }

    /** Deletes the room and private history, here and on disk. */
    fun clearHistory() {
        _timeline.value = emptyList()
        _threads.value = emptyMap()
        _unread.value = emptySet()
        io.launch { com.dalvitor.pyblock.data.mesh.clearHistory() }
    }

    /** Chat data is being deleted: stop the mesh and drop its history and DM, bridge and courier state. */
    fun wipeForChatDelete(ctx: Context) {
        val app = ctx.applicationContext
        wiped = true
        stopEngine(silent = true)
        _timeline.value = emptyList()
        _threads.value = emptyMap()
        _unread.value = emptySet()
        outbox.clear()
        _outbox.value = emptyList()
        bridge.wipe()
        dmWrap.wipe()
        courier.wipe()
        lastWipeResidue = (history ?: MeshHistoryStore(app)).wipe() + (courierStore ?: MeshCourierStore(app)).destroy()
    }
}
