/*
 * Drives one GATT client link from connection to readiness: a successful connect requests a larger
 * MTU, the MTU answer (or a refused request) starts service discovery, discovery finds the mesh
 * characteristic and writes its CCCD, and a successful CCCD write hands the link to ble.ready.
 * Each stage that fails ends in ble.dropClient. Work is posted to ble.handler so it runs in order
 * with MeshBle's own code, and most handlers first check that this link is still the one stored in
 * ble.clients for its address. Incoming notifications are copied and passed to ble.received.
 */
package com.dalvitor.pyblock.data.mesh

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import com.dalvitor.pyblock.data.diag.DiagLog
import com.dalvitor.pyblock.data.diag.meshDiag

/**
 * One instance is bound to one ClientLink, and the stack can still send events for a link that
 * ble.clients has since replaced, so identity (!==) rather than equality decides whether an event
 * is acted on.
 */
internal class MeshBleClientCallback(private val ble: MeshBle, private val link: MeshBle.ClientLink) : BluetoothGattCallback() {

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        ble.handler.post {
            val short = DiagLog.short(link.device.address)
            if (ble.clients[link.device.address] !== link) {
                // Not the current link for this address; close it if it connected.
                meshDiag.log(
                    "central $short state $newState status $status (stale link, closing)",
                    "stale $short",
                )
                // A stale link that did connect is closed so it doesn't keep a GATT connection
                // open; runCatching keeps a throw from disconnect or close from escaping into the
                // handler.
                if (newState == BluetoothProfile.STATE_CONNECTED) runCatching {
                    g.disconnect()
                    g.close()
                }
                return@post
            }
            meshDiag.log(
                "central $short state ${ble.stateName(newState)} status $status after " +
                    "${System.currentTimeMillis() - link.startedAt} ms",
                "cstate $short",
            )
            // Branch order matters: DISCONNECTED with any status drops, CONNECTED with status 133
            // falls to the third branch and drops, and CONNECTING with status 0 matches nothing
            // and waits.
            when {
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                    // Ask for the biggest MTU; discovery starts once it's answered
                    // (or refused).
                    if (!g.requestMtu(517)) {
                        // A refused MTU request means no onMtuChanged will arrive, so discovery is
                        // started here instead.
                        meshDiag.log("mtu $short request refused, discovering")
                        if (!g.discoverServices()) ble.dropClient(link, "discoverServices refused")
                    }
                }
                newState == BluetoothProfile.STATE_DISCONNECTED -> ble.dropClient(link, "disconnected status $status")
                status != BluetoothGatt.GATT_SUCCESS -> ble.dropClient(link, "connect error status $status")
            }
        }
    }

    override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) return
        ble.handler.post {
            // Only readings for a running mesh and a link that finished setup reach the engine,
            // keyed by link.id.
            if (ble.running && link.ready) ble.engine.noteLinkRssi(link.id, rssi)
        }
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        ble.handler.post {
            if (ble.clients[link.device.address] !== link) return@post
            meshDiag.log("mtu ${DiagLog.short(link.device.address)} $mtu status $status",
                "mtu ${DiagLog.short(link.device.address)}")
            // On a failed negotiation link.mtu keeps its previous value, but discovery still goes
            // ahead.
            if (status == BluetoothGatt.GATT_SUCCESS) link.mtu = mtu
            // remoteChar is still null only before discovery has succeeded, so an MTU change after
            // setup doesn't start discovery again.
            if (link.remoteChar == null && !g.discoverServices()) ble.dropClient(link, "discoverServices refused")
        }
    }

    // The remote GATT database changed: discovered handles are stale from here
    // on, so drop the link.
    override fun onServiceChanged(g: BluetoothGatt) {
        ble.handler.post {
            if (ble.clients[link.device.address] === link) ble.dropClient(link, "remote services changed")
        }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        ble.handler.post {
            if (ble.clients[link.device.address] !== link) return@post
            val short = DiagLog.short(link.device.address)
            val service = g.getService(MeshBle.SERVICE_UUID)
            val char = service?.getCharacteristic(MeshBle.CHAR_UUID)
            meshDiag.log(
                "services $short status $status: ${g.services.size} found, mesh service " +
                    "${service != null}, characteristic ${char != null}" +
                    if (char != null) ", props 0x${Integer.toHexString(char.properties)}" else "",
                "services $short",
            )
            // A failed discovery or a missing characteristic both end the link.
            if (status != BluetoothGatt.GATT_SUCCESS || char == null) {
                return@post ble.dropClient(link, "no mesh service/characteristic")
            }
            // Set before the CCCD write so a later onMtuChanged sees discovery as done.
            link.remoteChar = char
            // The local enable result is only reported in drop reasons; it doesn't stop setup.
            val local = g.setCharacteristicNotification(char, true)
            val cccd = char.getDescriptor(MeshBle.CCCD_UUID)
            if (cccd == null) {
                // No CCCD: we can write but never hear the peer, so the link
                // is dropped instead of being used one way.
                ble.dropClient(link, "no CCCD (local notify $local): one-way link")
                return@post
            }
            // API 33 returns a status code from writeDescriptor; older APIs take the value on the
            // descriptor and return a boolean.
            val wrote = if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION") cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                @Suppress("DEPRECATION") g.writeDescriptor(cccd)
            }
            // Status 0 is GATT_SUCCESS; the write's real outcome is checked later in
            // onDescriptorWrite.
            if (!MeshBlePolicy.subscribed(true, wrote, 0)) {
                ble.dropClient(link, "CCCD write refused by the stack (local notify $local): one-way link")
            }
        }
    }

    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        ble.handler.post {
            // Writes to other descriptors and events for stale links are ignored.
            if (d.uuid != MeshBle.CCCD_UUID || ble.clients[link.device.address] !== link) return@post
            meshDiag.log("notify ${DiagLog.short(link.device.address)}: enabled, status $status",
                "notify ${DiagLog.short(link.device.address)}")
            if (MeshBlePolicy.subscribed(true, true, status)) ble.ready(link)
            else ble.dropClient(link, "CCCD write failed status $status: one-way link")
        }
    }

    override fun onCharacteristicWrite(
        g: BluetoothGatt,
        c: BluetoothGattCharacteristic,
        status: Int,
    ) {
        ble.handler.post {
            // No stale-link check here; link.sent() runs whatever the status.
            if (status != BluetoothGatt.GATT_SUCCESS) meshDiag.log(
                "write ${DiagLog.short(link.device.address)} status $status",
                "wfail ${DiagLog.short(link.device.address)}",
            )
            link.sent()
        }
    }

    override fun onCharacteristicChanged(
        g: BluetoothGatt,
        c: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // Copied before posting so the handler works on its own array when it runs later.
        val copy = value.copyOf()
        ble.handler.post { ble.received(link, copy) }
    }

    @Deprecated("API < 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        g: BluetoothGatt,
        c: BluetoothGattCharacteristic,
    ) {
        // On API 33 and up the overload above delivers notifications, so returning here keeps one
        // from being received twice.
        if (Build.VERSION.SDK_INT >= 33) return
        // A null value gives nothing to deliver.
        val copy = c.value?.copyOf() ?: return
        ble.handler.post { ble.received(link, copy) }
    }
}
