package com.dalvitor.pyblock.data.mesh

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.data.diag.meshDiag
import com.dalvitor.pyblock.data.diag.moderationSection
import com.dalvitor.pyblock.data.net.ModerationOutbox
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object Mesh {
    private lateinit var appCtx: Context

    /** OFF is the default until the mesh is enabled. */
    enum class Status { OFF, NO_PERMISSION, BLUETOOTH_OFF, UNSUPPORTED, ON }

    @Volatile private var cachedIdentity: MeshIdentity? = null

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
    @Volatile private var sessionNick: String? = null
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

    private val _status = MutableStateFlow(Status.OFF)
    val status: StateFlow<Status> = _status

    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = _peers

    internal val _timeline = MutableStateFlow<List<MeshChatMessage>>(emptyList())
    val timeline: StateFlow<List<MeshChatMessage>> = _timeline

    internal val _threads = MutableStateFlow<Map<String, List<PrivateItem>>>(emptyMap())
    val threads: StateFlow<Map<String, List<PrivateItem>>> = _threads

    // Unread = peer ids whose private thread has arrived messages not yet opened.
    private val _unread = MutableStateFlow<Set<String>>(emptySet())
    val unread: StateFlow<Set<String>> = _unread

    // Blocked fingerprints → display name of who we blocked, for the list.
    // Persisted locally and pushed into the engine.
    private val _blocked = MutableStateFlow<Map<String, String>>(emptyMap())
    val blocked: StateFlow<Map<String, String>> = _blocked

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

    /** Ids of messages we reported; they are removed from the local timeline. */
    private val reported = Collections.synchronizedSet(HashSet<String>())

    @Volatile internal var engine: MeshEngine? = null
    @Volatile internal var on = false
    private var handler: Handler? = null

    // Background sync flag and the notify-on-nearby opt-in set, loaded from prefs.
    private val _background = MutableStateFlow(false)
    private val _nearbyOptIn = MutableStateFlow<Set<String>>(emptySet())

    // Offline outbox — queued-send durability.
    private val outbox = MeshOutbox()
    private val _carry = MutableStateFlow(true)
    /** Store-and-carry-forward courier backed by the outbox; `carry_others`
     *  switches its carrying on or off. */
    internal val courier = MeshCourier(outbox)

    // ── Server mesh-bridge ───────────────────────────────────────────────────
    private val _bridge = MutableStateFlow(false)
    private val _bridgeSend = MutableStateFlow(MeshM4.SendMode.WAIT)
    private val _bridgeFetch = MutableStateFlow(false)
    private val _dmNearby = MutableStateFlow(true)

    val enabled: Boolean get() = on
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
        val prefs = appCtx.getSharedPreferences("pyblock_mesh", Context.MODE_PRIVATE)
        on = prefs.getBoolean("on", false)
        _background.value = prefs.getBoolean("background", false)
        // The set is copied because a set returned by SharedPreferences must not be modified.
        _nearbyOptIn.value = prefs.getStringSet("nearby_notice", emptySet())?.toSet() ?: emptySet()
        val carryPref = prefs.getBoolean("carry_others", true)
        _carry.value = carryPref
        courier.setCarryOn(carryPref)
        _bridge.value = prefs.getBoolean("bridge", false)
        _bridgeSend.value = MeshM4.SendMode.of(prefs.getString("bridge_send", null))
        _bridgeFetch.value = prefs.getBoolean("bridge_fetch", false)
        _dmNearby.value = prefs.getBoolean("dm_nearby", true)
        MeshTxOutbox.init(appCtx)
        // Create the foreground service's notification channel up front.
        MeshForegroundService.ensureChannel(appCtx)
        publishEnabled()
        watchAdapter()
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
}
