package com.dalvitor.pyblock.data.mesh

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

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
    private lateinit var appCtx: Context
    internal var ble: MeshBle? = null
    @Volatile private var bridgeLiveNow = false
    @Volatile private var cachedIdentity: MeshIdentity? = null
    @Volatile private var chatHook: ChatHook? = null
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

    internal val io: CoroutineScope

    private val _background: MutableStateFlow<Boolean>
    val background: StateFlow<Boolean>
    private val _autoStopped = MutableStateFlow(false)
    val backgroundAutoStopped: StateFlow<Boolean>
    @Volatile private var quietUntil: Long? = null
    @Volatile private var lastPeerAt = 0L

    private val _scanMode: MutableStateFlow<MeshM1.ScanMode>
    val scanMode: StateFlow<MeshM1.ScanMode>
    // Nearby notices: which peers the user opted in to, and when each was last present / noticed.
    private val _nearbyOptIn = MutableStateFlow<Set<String>>(emptySet())
    val nearbyOptIn: StateFlow<Set<String>>
    /**
     * These are plain HashMap and HashSet, unlike the concurrent maps above. Touch them from one
     * thread only, or guard them.
     */
    private val lastPresentAt = HashMap<String, Long>()
    private val lastNoticeAt = HashMap<String, Long>()
    private var heardDay: Long
    private val heard = HashSet<Int>()
    private val _nearbyEvents: MutableSharedFlow<String>
    val nearbyEvents: SharedFlow<String>
    private var daySalt = 0L

    private val _statusSnapshot: MutableStateFlow<StatusSnapshot>
    val statusSnapshot: StateFlow<StatusSnapshot>

    private val _enabledState: MutableStateFlow<Boolean>
    val enabledState: StateFlow<Boolean>
    @Volatile internal var visible: Boolean
    @Volatile private var lastWipeResidue: Int
    private val listener: MeshEngine.Listener
    @Volatile private var pendingPeers: List<MeshPeer>

    private val outbox: MeshOutbox
    internal val _outbox: MutableStateFlow<List<MeshOutbox.Entry>>
    val outboxState: StateFlow<List<MeshOutbox.Entry>>

    private val _liveCaps: MutableStateFlow<Map<String, Long>>
    val liveCaps: StateFlow<Map<String, Long>>
    private val _sessionHashes: MutableStateFlow<Map<String, String>>
    val sessionHashes: StateFlow<Map<String, String>>
    internal val _caps: MutableStateFlow<Map<String, Long>>
    val caps: StateFlow<Map<String, Long>>
    /**
     * ByteArray compares by identity, so matching key bytes needs contentEquals, not ==.
     */
    private val peerKeys = ConcurrentHashMap<String, ByteArray>()

    private val _carry: MutableStateFlow<Boolean>
    val carry: StateFlow<Boolean>
    private val courierIo: MeshCourier.Io
    internal val courier: MeshCourier

    private val _bridge: MutableStateFlow<Boolean>
    val bridgeSwitch: StateFlow<Boolean>
    private val _bridgeSend: MutableStateFlow<MeshM4.SendMode>
    val bridgeSend: StateFlow<MeshM4.SendMode>
    private val _bridgeFetch: MutableStateFlow<Boolean>
    val bridgeFetch: StateFlow<Boolean>
    private val bridgeIo: MeshBridge.Io
    private val bridge: MeshBridge

    private val _dmNearby: MutableStateFlow<Boolean>
    val dmNearby: StateFlow<Boolean>
    private val dmIo: MeshDmWrap.Io
    private val dmWrap: MeshDmWrap

    internal val window: BtcHeaderWindow
    private val chainIo: MeshChainHint.Io
    internal val chain: MeshChainHint
    @Volatile private var lastHeaderSyncS: Long? = null

    private val _m4: MutableStateFlow<M4State>
    val m4: StateFlow<M4State>

    private var lastBridges = 0

    // The chat thread currently open on screen, if any.
    private var openThread: String? = null
}
