package com.dalvitor.pyblock.data.mesh

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.data.diag.meshDiag
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The singleton the chat UI talks to. Publishes live mesh state through
 * StateFlows; engine and BLE work runs on the mesh handler thread.
 */
object Mesh {

    private lateinit var appCtx: Context
    internal var ble: MeshBle? = null
    @Volatile private var bridgeLiveNow: Boolean = false
    @Volatile private var cachedIdentity: MeshIdentity? = null
    internal var courierStore: MeshCourierStore? = null
    private var daySalt = 0L
    @Volatile internal var engine: MeshEngine? = null
    private var handler: Handler? = null
    @Volatile internal var on: Boolean = false
    @Volatile private var quietUntil: Long? = null
    private var stopPending: Runnable? = null

    private val _status = MutableStateFlow(Status.OFF)
    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    private val peers: StateFlow<List<MeshPeer>> = _peers

    internal val _threads = MutableStateFlow<Map<String, List<PrivateItem>>>(emptyMap())

    private val _background = MutableStateFlow(false)
    private val _autoStopped = MutableStateFlow(false)

    @Volatile private var lastPeerAt = 0L  // last time a presence was heard
    private val _scanMode = MutableStateFlow(MeshM1.ScanMode.LIVE)

    // Verified contacts the user opted into nearby notices for, by
    // lowercase fingerprint; persisted in the mesh prefs.
    private val _nearbyOptIn = MutableStateFlow<Set<String>>(emptySet())
    val nearbyOptIn: StateFlow<Set<String>> = _nearbyOptIn

    // Times are per lowercase fingerprint.
    private val lastPresentAt = HashMap<String, Long>()
    private val lastNoticeAt = HashMap<String, Long>()
    /**
     * With a buffer of 4 and DROP_OLDEST, tryEmit never fails. Events emitted with no collector
     * are lost.
     */
    private val _nearbyEvents = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )
    val nearbyEvents: SharedFlow<String> = _nearbyEvents

    private val _statusSnapshot = MutableStateFlow(StatusSnapshot())
    val statusSnapshot: StateFlow<StatusSnapshot> = _statusSnapshot

    private var heardDay = 0L
    private val heard = HashSet<Int>()

    private val _enabledState = MutableStateFlow(false)
    val enabledState: StateFlow<Boolean> = _enabledState

    @Volatile internal var visible: Boolean = false

    private val outbox = MeshOutbox()
    private val _liveCaps = MutableStateFlow<Map<String, Long>>(emptyMap())
    private val _sessionHashes = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val _caps = MutableStateFlow<Map<String, Long>>(emptyMap())
    internal val courier = MeshCourier()
    private val bridge = MeshBridge()
    private val dmWrap = MeshDmWrap()
    internal val chain = MeshChainHint()

    /** Delivery state of a private message. */
    enum class Delivery { SENDING, SENT, DELIVERED, READ, FAILED, QUEUED, CARRIED }

    enum class Status { OFF, NO_PERMISSION, BLUETOOTH_OFF, UNSUPPORTED, ON }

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
            peers = link.size,
            connected = connected,
            distinctLastDay = distinct,
            reach = level,
            outbox = outbox.size,
            scanMode = _scanMode.value,
            background = _background.value,
            foreground = MeshForegroundService.running.value,
            autoStopped = _autoStopped.value,
            quietRemainingMs = quietUntil?.let { maxOf(0L, it - now) } ?: 0L,
            relayHeld = courier.heldCount,
            relayHeldBytes = courier.heldBytes,
            relayCarriedOver = courier.pickedUp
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
                    relayThroughput = stats.relaysWaiting,
                    relayBytes = stats.relayBytes,
                    relayOnMesh = stats.links,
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
}
