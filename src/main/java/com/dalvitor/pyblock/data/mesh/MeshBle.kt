/*
 * Runs both BLE roles at once over one mesh service: scans for peers and dials them as a central,
 * and hosts a GATT server so peers can connect in. Discovered devices pass an RSSI gate and a
 * cooldown, wait in a bounded queue, and are dialed one at a time until the link cap is reached.
 * Links from either role share a per-link send queue that allows one write or notification in
 * flight, backed by a watchdog. Received bytes are reassembled into frames and handed to
 * MeshEngine. All mutable state is meant to be touched on the handler thread, and every posted
 * task first checks running, so stop() ends the scan cycle, retries, watchdogs and health checks.
 */
package com.dalvitor.pyblock.data.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid
import android.util.Log
import com.dalvitor.pyblock.data.diag.DiagLog
import com.dalvitor.pyblock.data.diag.meshDiag
import java.util.ArrayDeque
import java.util.UUID

/**
 * BLE mesh transport, running both roles at once.
 *
 * As central: scan for the mesh service, dial up to [MAX_CENTRAL_LINKS] peers one at a time,
 * discover the service and subscribe to the characteristic.
 * As peripheral: a GATT server with the same characteristic plus connectable advertising, so
 * other phones can connect in.
 *
 * Each direction is its own link in [MeshEngine] ("p:" for central links, "c:" for server links).
 * Public interface: start()/stop()/setForeground()/readRssi().
 */
@SuppressLint("MissingPermission")
class MeshBle(
    private val ctx: Context,
    internal val handler: Handler,
    internal val engine: MeshEngine,
    /** duty (scan active seconds, pause seconds) */
    private val duty: () -> Pair<Int, Int> = { MeshM1.scanDuty(true, null, false) },
    foreground: Boolean = true,
) {
    // Master gate that every posted runnable and callback entry point checks; start() sets it
    // before any work is scheduled, and stop() clears it first so pending tasks exit.
    internal var running = false
    // Volatile because setForeground may be called from a thread other than the handler's; only
    // startAdvertising reads it, to choose the advertise mode.
    @Volatile
    private var foreground = foreground

    // Null when the system has no Bluetooth service, so every later use goes through getAdapter()
    // and tolerates a null adapter.
    private val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    internal fun getAdapter(): BluetoothAdapter? = manager?.adapter

    // ---- send queue shared by both link kinds ----
    internal abstract inner class QueuedLink(override val id: String) : MeshLink {
        /**
         * Counts consecutive false returns from transmit for the frame at the head of the queue;
         * it resets on any accepted write.
         */
        private var busy = 0
        /**
         * True while one accepted write awaits sent() or the watchdog; pump does nothing while it
         * is set.
         */
        private var inFlight = false
        /**
         * Running byte total of the queue, kept in step with every addFirst, addLast and
         * removeFirst.
         */
        private var queuedBytes = 0
        /**
         * Token for each accepted write, so a watchdog can tell whether it still refers to the
         * current write; clear() bumps it to void pending watchdogs.
         */
        private var seq = 0
        private val queue = ArrayDeque<ByteArray>()

        /**
         * Posting to the handler serializes queue access with pump, sent and the watchdog, so
         * callers on any thread may call send.
         */
        override fun send(data: ByteArray) {
            handler.post {
                queue.addLast(data)
                queuedBytes += data.size
                // Over the byte cap, the oldest frames are removed from the front, as many as
                // MeshEvict.dropOldest reports, so the newest data survives.
                if (queuedBytes > QUEUE_CAP_BYTES) {
                    val drop = MeshEvict.dropOldest(queue.map { it.size }, QUEUE_CAP_BYTES.toLong(), Int.MAX_VALUE)
                    repeat(drop) { queuedBytes -= queue.removeFirst().size }
                }
                pump()
            }
        }

        /** Sends queued frames one write at a time; a busy stack is retried shortly. */
        fun pump() {
            // Keeps at most one write outstanding per link.
            if (inFlight) return
            while (queue.isNotEmpty()) {
                val bs = queue.removeFirst()
                queuedBytes -= bs.size
                if (!running) return
                // Frames over 512 bytes are skipped, since 512 is the largest attribute value ATT
                // allows.
                if (bs.size > 512) {
                    meshDiag.log("send dropped oversize frame ${bs.size} B on ${DiagLog.link(id)}", "oversize ${DiagLog.link(id)}")
                    continue
                }
                // A throwing transmit drops only that frame and moves on to the next, so one bad
                // write does not stall the queue.
                val ok = try {
                    transmit(bs)
                } catch (e: Exception) {
                    meshDiag.log(
                        "send failed ${bs.size} B on ${DiagLog.link(id)}: ${e.javaClass.simpleName}",
                        "sendex ${DiagLog.link(id)}",
                    )
                    continue
                }
                if (ok) {
                    busy = 0
                    inFlight = true
                    // Example: a write gets seq 7; if sent() never comes, the watchdog fires 1500
                    // ms later, finds inFlight still true and seq still 7, and restarts pump. If
                    // sent() already came and a later write took seq 8, the check fails and
                    // nothing happens.
                    val s = ++seq
                    // if the write callback never comes, carry on anyway
                    handler.postDelayed({
                        if (inFlight && seq == s) {
                            inFlight = false
                            pump()
                        }
                    }, WRITE_WATCHDOG_MS)
                    return
                }
                // A false return means the stack is busy, so the same frame is retried every 25
                // ms; on the 41st consecutive refusal, roughly one second in, it is dropped and
                // the counter resets.
                if (++busy > 40) {
                    busy = 0
                    meshDiag.log("send dropped frame ${bs.size} B on ${DiagLog.link(id)} (stack busy)", "busy ${DiagLog.link(id)}")
                    continue
                }
                // Putting the frame back at the front keeps send order intact for the retry.
                queue.addFirst(bs)
                queuedBytes += bs.size
                handler.postDelayed({ pump() }, 25L)
                return
            }
        }

        /**
         * Completion hook for a write or notification; it frees the in-flight slot and sends the
         * next frame.
         */
        fun sent() {
            inFlight = false
            pump()
        }

        /**
         * Discards everything pending and voids any running watchdog, so a link being torn down
         * sends nothing more.
         */
        fun clear() {
            queue.clear()
            queuedBytes = 0
            inFlight = false
            seq++
        }

        /**
         * Returns true when the stack accepted the data, false when it is busy or the link has no
         * handle yet; it may also throw.
         */
        abstract fun transmit(data: ByteArray): Boolean
    }

    // ---- central role: links we dialed ----
    internal inner class ClientLink(val device: BluetoothDevice) : QueuedLink("p:" + device.address) {
        /** write ceiling from the negotiated MTU */
        override val writeLimit: Int get() = MeshBlePolicy.linkWriteLimit(mtu)

        /**
         * Acts only if this object is still the registered central link for the address, so
         * closing a stale instance cannot remove a newer one.
         */
        override fun close() {
            handler.post {
                if (clients[device.address] === this@ClientLink) dropClient(this@ClientLink, "replaced by a fresher link from the same peer")
            }
        }

        /**
         * Set by tryConnectNext and nulled by dropClient; transmit and readRssi treat null as link
         * not usable.
         */
        var gatt: BluetoothGatt? = null
        var remoteChar: BluetoothGattCharacteristic? = null
        var ready = false
        var lastRx = 0L
        /**
         * Starts at the BLE default ATT MTU of 23; step() reads a larger value as proof that MTU
         * negotiation finished.
         */
        var mtu = 23
        val startedAt = System.currentTimeMillis()
        /**
         * Per-link stream reassembler: received() feeds it raw chunks and gets back zero or more
         * complete frames.
         */
        val assembler = MeshStreamAssembler()

        /** Called only from the [QueuedLink] send queue, one write in flight at a time. */
        override fun transmit(data: ByteArray): Boolean {
            val g = gatt ?: return false
            val c = remoteChar ?: return false
            // API 33 and later pass the bytes directly and return a status code. Older APIs store
            // the value on the shared characteristic object and then write it, returning a
            // boolean.
            return if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    c.value = data
                    g.writeCharacteristic(c)
                }
            }
        }
    }

    // ---- peripheral role: links from centrals connected to us ----
    internal inner class ServerLink(val device: BluetoothDevice) : QueuedLink("c:" + device.address) {
        /**
         * Handled on the handler thread, and only if this is still the registered server link for
         * the address.
         */
        override fun close() {
            handler.post {
                if (serverLinks[device.address] !== this@ServerLink) return@post
                meshDiag.log("server link ${DiagLog.short(device.address)}: replaced by a fresher link from the same peer — closing")
                serverDown(device.address)
                // The connection is cancelled only when no central link to the same address
                // exists, since both roles may share one physical connection.
                if (!clients.containsKey(device.address)) {
                    try {
                        server?.cancelConnection(device)
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        /** notification ceiling from this link's MTU */
        override val writeLimit: Int get() = MeshBlePolicy.linkWriteLimit(mtu, DEFAULT_SERVER_LIMIT)

        var lastRx = 0L
        /**
         * Zero until an MTU is recorded for this link; writeLimit passes DEFAULT_SERVER_LIMIT to
         * the policy alongside it.
         */
        var mtu = 0
        var up = false
        override fun transmit(data: ByteArray): Boolean {
            val s = server ?: return false
            val c = characteristic ?: return false
            return if (Build.VERSION.SDK_INT >= 33) {
                // The false argument sends a notification, not an indication, so no confirmation
                // from the peer is requested.
                s.notifyCharacteristicChanged(device, c, false, data) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.value = data
                    s.notifyCharacteristicChanged(device, c, false)
                }
            }
        }
    }

    // ---- central state ----
    internal val clients = HashMap<String, ClientLink>()
    // Address → wall-clock time in ms before which discovered() ignores the device; set on every
    // dropClient.
    private val cooldown = HashMap<String, Long>()
    // Address → consecutive failed dials; it sets the reconnect delay and resets to 0 once a link
    // becomes ready.
    private val failures = HashMap<String, Int>()
    private val candidates = LinkedHashMap<String, BluetoothDevice>() // discovered devices waiting to be dialed, oldest first
    // The single dial in progress; non-null blocks tryConnectNext, so only one connectGatt runs at
    // a time.
    private var connecting: ClientLink? = null

    // ---- peripheral state ----
    internal var server: BluetoothGattServer? = null
    // Null when the server could not be opened or after stop(); the peripheral code paths then do
    // nothing.
    private var characteristic: BluetoothGattCharacteristic? = null
    // Address → link for a central connected to our server; a link joins the engine only once up
    // is set by serverUp.
    internal val serverLinks = HashMap<String, ServerLink>()

    // reassembles frames written to our characteristic
    private val inbound = MeshInboundWriteBuffer()

    // prepared (long) writes per device: offset and bytes
    internal val prepared = HashMap<String, MutableList<Pair<Int, ByteArray>>>()

    // Reset whenever a scan result arrives.
    internal var scanFailures = 0
    internal val incoming = HashMap<String, Long>() // address → when an incoming central connected, until it subscribes or writes

    // Restarts scanning on its own, outside the duty cycle, but only while running.
    internal val scanRetry = Runnable { if (running) startScan() }

    // scanOn and scanOff post each other to form the duty cycle, reading duty() afresh each phase.
    // Example: duty (10, 20) scans for 10 s, pauses for 20 s, and repeats every 30 s until running
    // is cleared.
    private val scanOn: Runnable = Runnable {
        if (running) {
            startScan()
            handler.postDelayed(scanOff, duty().first * 1000L)
        }
    }

    // Stopping the scan during the pause saves power; a throwing stopScan does not break the
    // cycle, because the next scanOn is still posted.
    private val scanOff: Runnable = Runnable {
        if (!running) return@Runnable
        try {
            getAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Throwable) {
        }
        handler.postDelayed(scanOn, duty().second * 1000L)
    }

    // ---- callbacks ----
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            meshDiag.log("advertise: started (connectable ${settingsInEffect?.isConnectable})")
        }

        override fun onStartFailure(errorCode: Int) {
            meshDiag.log("advertise: failed code $errorCode (${advertiseError(errorCode)})")
            // An already-started failure is only noted in the diagnostic log; other codes also
            // produce a warning.
            if (errorCode != AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                Log.w(TAG, "advertise failed $errorCode")
            }
        }
    }
    // Scan, server and per-dial client callbacks are separate classes holding this instance, and
    // they call back into the internal methods below.
    internal val scanCallback: ScanCallback = MeshBleScanCallback(this)
    private val serverCallback = MeshBleServerCallback(this)

    private fun clientCallback(link: ClientLink) = MeshBleClientCallback(this, link)

    // ---- public interface ----

    /** Returns false if there is no adapter or it is off. */
    fun start(): Boolean {
        // Refuses to start without a usable adapter, leaving running false so no task is
        // scheduled.
        val adapter = getAdapter() ?: run {
            meshDiag.log("start: no Bluetooth adapter")
            return false
        }
        if (!adapter.isEnabled) {
            meshDiag.log("start: adapter off (state ${adapter.state})")
            return false
        }
        // Multi-advertisement support is queried only for the log line; a throwing query counts as
        // unsupported.
        val multi = try {
            adapter.isMultipleAdvertisementSupported
        } catch (_: Throwable) {
            false
        }
        meshDiag.log("start: adapter on, multi-adv $multi, advertiser ${adapter.bluetoothLeAdvertiser != null}, scanner ${adapter.bluetoothLeScanner != null}")
        // running must be true before the scan and health tasks are posted, since each returns at
        // once otherwise.
        running = true
        openServer()
        handler.post(scanOn)
        handler.postDelayed(healthTick, HEALTH_TICK_MS)
        return true
    }

    fun stop() {
        // Clearing running first makes any already-queued pump, watchdog or timeout task return
        // without acting.
        running = false
        meshDiag.log("stop: ${clients.size} central links, ${serverLinks.size} server links")
        handler.removeCallbacks(healthTick)
        handler.removeCallbacks(scanRetry)
        handler.removeCallbacks(scanOn)
        handler.removeCallbacks(scanOff)
        try {
            getAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Throwable) {
        }
        try {
            getAdapter()?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        } catch (_: Throwable) {
        }
        // Central links are cleared and closed directly here, without going through dropClient, so
        // no cooldowns or retries are set up.
        for (link in clients.values) {
            link.clear()
            try {
                link.gatt?.disconnect()
                link.gatt?.close()
            } catch (_: Throwable) {
            }
        }
        // Dial state is reset together with clients so a later start() begins with an empty queue
        // and a free dial slot.
        clients.clear(); candidates.clear(); connecting = null
        failures.clear()
        for (link in serverLinks.values) {
            link.clear()
            try {
                server?.cancelConnection(link.device)
            } catch (_: Throwable) {
            }
        }
        serverLinks.clear()
        inbound.clear()
        prepared.clear()
        incoming.clear()
        try {
            server?.clearServices()
            server?.close()
        } catch (_: Throwable) {
        }
        // Nulling both makes server transmit return false and lets the next start() build a fresh
        // server.
        server = null; characteristic = null
    }

    // Without a server the class still scans and dials, but peers cannot connect in.
    private fun openServer() {
        val m = manager ?: return
        val s = try {
            m.openGattServer(ctx, serverCallback)
        } catch (e: Throwable) {
            meshDiag.log("gatt server: open threw ${e.javaClass.simpleName}"); null
        }
        if (s == null) {
            meshDiag.log("gatt server: open failed — phones can't connect to us, scanning only")
            return
        }
        server = s
        // One characteristic carries both directions: peers write to it, and we notify subscribers
        // through it.
        val char = BluetoothGattCharacteristic(
            CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // The standard client characteristic configuration descriptor, which centrals write to
        // enable notifications.
        char.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        characteristic = char
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(char)
        // A refused service is only logged; the server stays open.
        if (!s.addService(service)) {
            Log.w(TAG, "addService refused")
            meshDiag.log("gatt server: addService refused")
        }
    }

    fun setForeground(fg: Boolean) {
        // Repeating the current mode returns early, so advertising is not restarted needlessly.
        if (fg == foreground) return
        foreground = fg
        // advertise settings are fixed once started, so restart advertising to apply the new mode
        if (running && server != null) {
            try {
                getAdapter()?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
            } catch (_: Throwable) {
            }
            startAdvertising()
            meshDiag.log("mode: ${if (fg) "on screen" else "background"}")
        }
    }

    internal fun startAdvertising() {
        val adv = getAdapter()?.bluetoothLeAdvertiser
        if (adv == null) {
            meshDiag.log("advertise: no advertiser (peripheral role unsupported or Bluetooth off)"); return
        }
        // Timeout 0 means advertising has no time limit; foreground picks low latency, background
        // picks low power.
        val settings = AdvertiseSettings.Builder()
            // in the background advertise slowly, but stay connectable
            .setAdvertiseMode(if (foreground) AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY else AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // service UUID only (128-bit), no device name or TX power
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        // Success or failure arrives later through advertiseCallback; only a synchronous throw is
        // handled here.
        try {
            adv.startAdvertising(settings, data, advertiseCallback)
        } catch (e: Throwable) {
            meshDiag.log("advertise: start threw ${e.javaClass.simpleName}")
        }
    }

    // Maps the AdvertiseCallback failure codes 1 to 5 to readable text for the log; any other
    // value shows as "?".
    private fun advertiseError(c: Int) = when (c) {
        1 -> "data too large"; 2 -> "too many advertisers"; 3 -> "already started"
        4 -> "internal error"; 5 -> "unsupported"; else -> "?"
    }

    /** Low-latency scan filtered to the mesh service; driven by the scanOn/scanOff duty cycle. */
    private fun startScan() {
        val scanner = getAdapter()?.bluetoothLeScanner
        if (scanner == null) {
            meshDiag.log("scan: no scanner"); return
        }
        // Filtering on the service UUID limits results to devices advertising the mesh service.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // runCatching keeps a throwing startScan from breaking the duty cycle; the next scanOn
        // simply tries again.
        runCatching { scanner.startScan(filters, settings, scanCallback) }
            .onSuccess { meshDiag.log("scan: started (low latency, service filter)", "scan start") }
            .onFailure { meshDiag.log("scan: start threw ${it.javaClass.simpleName}") }
    }

    internal fun seen(r: ScanResult) {
        // Any scan result proves the scanner works, so the consecutive-failure count resets.
        scanFailures = 0
        val a = DiagLog.short(r.device.address)
        val extra = if (r.isConnectable) "" else " not-connectable"
        meshDiag.log("seen $a rssi ${r.rssi}$extra", "seen $a")
    }

    /** Feeds the scan RSSI to both possible links with this device (central and server). */
    internal fun scanRssi(r: ScanResult) {
        if (!running) return
        val addr = r.device.address
        // One address maps to both link ids, so the reading is credited to whichever of the two
        // links exists.
        engine.noteLinkRssi("p:" + addr, r.rssi); engine.noteLinkRssi("c:" + addr, r.rssi)
    }

    /** Requests a fresh RSSI on every ready central link. */
    fun readRssi() {
        if (!running) return
        // Only ready links are polled; readRemoteRssi just issues the request, and the reading
        // arrives in the client callback.
        for (link in clients.values.filter { it.ready }) {
            try {
                link.gatt?.readRemoteRssi()
            } catch (_: Throwable) {
            }
        }
    }

    internal fun discovered(device: BluetoothDevice, rssi: Int) {
        // The gates run in order: running, RSSI policy, already linked or dialing, then cooldown;
        // only a device that passes all of them is queued.
        if (!running) return
        // RSSI gate; the policy also gets whether any link is already up
        if (!MeshBlePolicy.rssiOk(rssi, clients.isNotEmpty() || serverLinks.values.any { it.up })) return
        val addr = device.address
        if (clients.containsKey(addr) || connecting?.device?.address == addr) return
        val now = System.currentTimeMillis()
        // Example: dropped at time t with a 10 s delay, the cooldown is t+10000; a sighting at
        // t+5000 returns, and one at t+12000 removes the entry and goes on.
        cooldown[addr]?.let { if (now < it) return else cooldown.remove(addr) }
        // prune expired cooldowns once the map grows
        if (cooldown.size > 256) cooldown.entries.removeAll { it.value <= now }
        candidates.remove(addr) // remove + re-insert moves the device to the end of the queue
        candidates[addr] = device
        // At most 32 waiting devices; the least recently seen are evicted first.
        while (candidates.size > MAX_CANDIDATES) candidates.remove(candidates.keys.first())
        tryConnectNext()
    }

    private fun tryConnectNext() {
        // Dials only when no other dial is pending and fewer than 6 central links exist.
        if (!running || connecting != null || clients.size >= MAX_CENTRAL_LINKS) return
        val it = candidates.iterator()
        val device = if (it.hasNext()) {
            val e = it.next(); it.remove(); e.value
        } else return
        // reserve the slot before connecting, so only one dial runs at a time
        val link = ClientLink(device)
        // The link enters clients and connecting before connectGatt, so repeat sightings during
        // the dial are rejected by discovered().
        connecting = link
        clients[device.address] = link
        val a = DiagLog.short(device.address)
        meshDiag.log("connect → $a (central links ${clients.size - 1})", "connect $a")
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        link.gatt = try {
            device.connectGatt(ctx, false, clientCallback(link), BluetoothDevice.TRANSPORT_LE)
        } catch (e: Throwable) {
            meshDiag.log("connect $a threw ${e.javaClass.simpleName}"); null
        }
        if (link.gatt == null) {
            dropClient(link, "connectGatt returned null"); return
        }
        // give up if the link isn't ready in time, so the dial slot frees up
        handler.postDelayed({
            // Fires only if this same dial is still pending and not ready, so a dial that finished
            // or was replaced is left alone.
            if (connecting === link && !link.ready) dropClient(link, "connect timeout 8 s (step: ${step(link)})")
        }, CONNECT_TIMEOUT_MS)
    }

    // Guesses how far a timed-out dial got from which fields it reached, for the log only.
    private fun step(l: ClientLink) = when {
        l.remoteChar != null -> "subscribing"
        l.mtu > 23 -> "discovering services"
        else -> "link layer / MTU"
    }

    internal fun dropClient(link: ClientLink, why: String) {
        val addr = link.device.address
        // A link that never became ready counts as one more failure, while a ready link resets to
        // 0. Example: the third failed dial in a row gives n=3, and MeshM1.reconnectDelayS(3)
        // seconds of cooldown.
        val n = if (link.ready) 0 else (failures[addr] ?: 0) + 1
        failures[addr] = n
        // Past 256 entries, failure counts are kept only for current clients and this address.
        if (failures.size > 256) failures.keys.retainAll(clients.keys + addr)
        val delay = MeshM1.reconnectDelayS(n) * 1000L
        // only remove our own entry, never a newer link to the same address
        if (clients[addr] === link) clients.remove(addr)
        if (connecting === link) connecting = null
        link.clear()
        try {
            link.gatt?.disconnect()
            link.gatt?.close()
        } catch (_: Throwable) {
        }
        // also drop the connection unless the peer still uses us as a server
        if (link.gatt != null) {
            val serverSide = serverLinks[addr]
            if ((serverSide == null || !serverSide.up) && !incoming.containsKey(addr)) {
                try {
                    server?.cancelConnection(link.device)
                } catch (_: Throwable) {
                }
            }
        }
        link.gatt = null
        // The cooldown is set for every drop, so discovered() ignores this address until it ends.
        cooldown[addr] = System.currentTimeMillis() + delay
        meshDiag.log("drop central ${DiagLog.short(addr)}: $why (retry in ${delay / 1000} s)", "drop ${DiagLog.short(addr)}")
        // engine.linkDown is called only for links the engine saw come up, and ready is cleared
        // first so the same link is never reported down twice.
        if (link.ready) {
            link.ready = false; engine.linkDown(link.id)
            meshDiag.log("link down ${DiagLog.link(link.id)} (links ${engine.linkCount})")
        }
        // A drop frees the dial slot or a link slot, so the next queued candidate is tried at
        // once.
        tryConnectNext()
    }

    private val healthTick = object : Runnable {
        override fun run() {
            if (!running) return
            // Reposts itself every 10 s while running, so a dead link is found roughly 90 to 100 s
            // after its last receive.
            checkHealth()
            handler.postDelayed(this, HEALTH_TICK_MS)
        }
    }

    /** Drops links that received nothing for [LINK_IDLE_MS] and incoming centrals that did not
     *  subscribe or write within [INCOMING_SETUP_MS]. */
    private fun checkHealth() {
        val now = System.currentTimeMillis()
        // silent central links
        for (link in clients.values.filter { it.ready && now - it.lastRx > LINK_IDLE_MS }) {
            dropClient(link, "idle ${(now - link.lastRx) / 1000} s — nothing received, link presumed dead")
        }
        // silent server links
        for (link in serverLinks.values.filter { it.up && now - it.lastRx > LINK_IDLE_MS }) {
            meshDiag.log("server link ${DiagLog.short(link.device.address)} idle ${(now - link.lastRx) / 1000} s — closing")
            serverDown(link.device.address)
            try {
                server?.cancelConnection(link.device)
            } catch (_: Throwable) {
            }
        }
        // incoming centrals that never finished setting up
        for (addr in incoming.filter { now - it.value > INCOMING_SETUP_MS }.map { it.key }) {
            incoming.remove(addr)
            // The pending entry is removed in any case; the connection is cancelled only if
            // neither role made use of it.
            if (clients.containsKey(addr) || serverLinks[addr]?.up == true) continue
            meshDiag.log("incoming ${DiagLog.short(addr)} never subscribed/wrote in 30 s — closing")
            try {
                val d = getAdapter()?.getRemoteDevice(addr)
                if (d != null) server?.cancelConnection(d)
            } catch (_: Throwable) {
            }
        }
    }

    internal fun ready(link: ClientLink) {
        // Ignores repeat calls and links that are no longer the registered one for their address.
        if (link.ready || clients[link.device.address] !== link) return
        link.ready = true
        failures[link.device.address] = 0
        // Without this baseline, checkHealth would measure idleness from 0 and drop the new link
        // on its next tick.
        link.lastRx = System.currentTimeMillis() // baseline for idle detection
        // Clearing the dial slot lets tryConnectNext start the next candidate.
        if (connecting === link) connecting = null
        engine.linkUp(link)
        meshDiag.log("link up ${DiagLog.link(link.id)} (as central, mtu ${link.mtu}, after ${System.currentTimeMillis() - link.startedAt} ms; links ${engine.linkCount})")
        tryConnectNext()
    }

    // ---- common datapath ----
    internal fun received(link: ClientLink, chunk: ByteArray) {
        // Chunks that arrive before ready, or after a drop, are discarded.
        if (!running || !link.ready) return
        link.lastRx = System.currentTimeMillis()
        // One chunk may complete several frames or none; each completed frame goes to the engine
        // under this link's id.
        for (frame in link.assembler.append(chunk)) engine.onFrame(link.id, frame)
    }

    // Creates the server link on first contact; it stays out of the engine until serverUp.
    internal fun serverLink(device: BluetoothDevice) =
        serverLinks.getOrPut(device.address) { ServerLink(device) }

    internal fun serverUp(l: ServerLink) {
        // Repeat calls do nothing, and no link comes up after stop().
        if (l.up || !running) return
        // Setting lastRx gives checkHealth its baseline, and removing the incoming entry ends the
        // 30 s setup deadline.
        l.up = true; l.lastRx = System.currentTimeMillis(); incoming.remove(l.device.address)
        engine.linkUp(l)
        meshDiag.log("link up ${DiagLog.link(l.id)} (as server, mtu ${l.mtu}; links ${engine.linkCount})")
    }

    internal fun serverDown(address: String) {
        // Clears the link's queue and drops any partial inbound and prepared writes for the
        // address, so a reconnect starts clean.
        val link = serverLinks.remove(address) ?: return
        link.clear()
        inbound.remove(address)
        prepared.remove(address)
        // The engine is told only about links that had come up.
        if (link.up) {
            engine.linkDown(link.id)
            meshDiag.log("link down ${DiagLog.link(link.id)} (links ${engine.linkCount})")
        }
    }

    internal fun inboundWrite(device: BluetoothDevice, offset: Int, v: ByteArray) {
        val a = DiagLog.short(device.address)
        meshDiag.log("server: write from $a ${v.size} B", "write $a")
        // null until a whole frame has arrived
        val frameOut = inbound.appendFrame(device.address, offset, v) ?: return
        val (packet, body) = frameOut
        // Refreshes the idle timer only for an existing link; a new link gets its baseline from
        // serverUp on the next line.
        serverLinks[device.address]?.lastRx = System.currentTimeMillis()
        // A completed frame is enough to bring the link up, even if the peer never subscribed.
        val link = serverLink(device); serverUp(link) // a completed write brings the server link up
        engine.onPacket(link.id, packet, body)
    }

    // Readable connection-state names for the diagnostic log.
    internal fun stateName(s: Int) = when (s) {
        BluetoothProfile.STATE_CONNECTED -> "connected"
        BluetoothProfile.STATE_CONNECTING -> "connecting"
        BluetoothProfile.STATE_DISCONNECTED -> "disconnected"
        BluetoothProfile.STATE_DISCONNECTING -> "disconnecting"
        else -> "state $s"
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("F47B5E2D-4A9E-4C5A-9B3F-8E1D2C3A4B5C")
        val CHAR_UUID: UUID = UUID.fromString("A1B2C3D4-E5F6-4A5B-8C9D-0E1F2A3B4C5D")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val TAG = "MeshBle"
        /** ATT MTU requested on central links */
        private const val REQUESTED_MTU = 517
        /** how many central links we keep at once */
        private const val MAX_CENTRAL_LINKS = 6
        /** caps on discovered devices and on prepared writes from peers */
        private const val MAX_CANDIDATES = 32
        private const val MAX_PREPARED_PARTS = 512
        private const val MAX_PREPARED_BYTES = 65536
        /** per-link send queue cap; the oldest frames are evicted beyond it */
        private const val QUEUE_CAP_BYTES = 1000000
        /** if no write callback arrives within this, the queue moves on */
        private const val WRITE_WATCHDOG_MS = 1500L
        private const val SCAN_RETRY_MS = 5_000L
        /**
         * How often checkHealth runs.
         */
        private const val HEALTH_TICK_MS = 10_000L
        /** a link that received nothing for this long is presumed dead */
        const val LINK_IDLE_MS = 90_000L
        /** an incoming central must subscribe or write within this */
        const val INCOMING_SETUP_MS = 30_000L
        /** a dial that isn't ready within this is dropped */
        private const val CONNECT_TIMEOUT_MS = 8_000L
        private const val DEFAULT_SERVER_LIMIT = 182
    }
}
