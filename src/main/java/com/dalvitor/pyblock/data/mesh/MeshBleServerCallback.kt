/*
 * Turns the Android GATT server's callbacks into changes to MeshBle's shared inbound state: the
 * `incoming`, `serverLinks` and `prepared` maps. Protocol responses go out at once on the callback
 * thread, while every state change is posted to `meshBle.handler`, so that state is only touched
 * on one thread. A new connection reserves a slot in `incoming` until a CCCD write with bit 0 set
 * calls `serverUp`. A disconnect or unsubscribe calls `serverDown`. Writes to `CHAR_UUID` go to
 * `inboundWrite` directly or, for prepared writes, are buffered until `onExecuteWrite`.
 */
package com.dalvitor.pyblock.data.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.dalvitor.pyblock.data.diag.DiagLog
import com.dalvitor.pyblock.data.diag.meshDiag

/**
 * Peripheral (GATT server) callbacks for [MeshBle]: service/state/MTU/read/write/descriptor/
 * notify-sent callbacks plus the inbound notify-link bookkeeping they update.
 *
 * Request responses are sent immediately; all other work is posted to [MeshBle]'s handler.
 */
@SuppressLint("MissingPermission")
internal class MeshBleServerCallback(private val meshBle: MeshBle) : BluetoothGattServerCallback() {
    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        meshBle.handler.post {
            meshDiag.log("gatt server: service added, status $status")
            if (meshBle.running && service.uuid == MeshBle.SERVICE_UUID) {
                // Advertising starts only once our own service registers successfully while
                // running; a failed add leaves the device unadvertised.
                if (status == BluetoothGatt.GATT_SUCCESS) meshBle.startAdvertising()
                else meshDiag.log("gatt server: service NOT added — not advertising")
            }
        }
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        meshBle.handler.post {
            val a = device.address
            // Addresses in `clients` are links we opened as central, so their server-side connect
            // events never reserve an inbound slot.
            val isClient = a in meshBle.clients
            meshDiag.log(
                "server: ${DiagLog.short(a)} ${meshBle.stateName(newState)} status $status" +
                    (if (isClient) " (our central link)" else ""), "sstate ${DiagLog.short(a)}",
            )
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Dropping the `incoming` entry frees the reserved slot whether or not the device
                // ever subscribed.
                meshBle.incoming.remove(a); meshBle.serverDown(a)
            } else if (newState == BluetoothProfile.STATE_CONNECTED && !isClient) {
                val sl = meshBle.serverLinks[a]
                // A link that is already up is not counted twice; a known but down link goes
                // through the slot check again.
                if (sl == null || !sl.up) {
                    // Slots are up server links plus pending connections, e.g. 12 up + 4 pending =
                    // 16, and `acceptInbound(16)` is false because the limit is 16.
                    val have = meshBle.serverLinks.values.count { it.up } + meshBle.incoming.size
                    if (!MeshBlePolicy.acceptInbound(have)) {
                        // No free slot — only an up server link that never bound can make room
                        val victim = meshBle.serverLinks.values
                            .filter { it.up && !meshBle.engine.isLinkBound(it.id) }.minByOrNull { it.lastRx }
                        // With no evictable link the newcomer is refused; `runCatching` stops a
                        // throwing cancel from escaping into the handler.
                        if (victim == null) runCatching { meshBle.server?.cancelConnection(device) }
                        else {
                            meshDiag.log("server link ${DiagLog.short(victim.device.address)} never bound — makes room")
                            // The victim is chosen by the smallest `lastRx`. It is torn down
                            // before its connection is cancelled, and the newcomer then takes its
                            // slot.
                            meshBle.serverDown(victim.device.address)
                            runCatching { meshBle.server?.cancelConnection(victim.device) }
                            meshBle.incoming[a] = System.currentTimeMillis()
                        }
                    } else meshBle.incoming[a] = System.currentTimeMillis()
                }
            }
        }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        meshBle.handler.post {
            meshDiag.log("server: mtu ${DiagLog.short(device.address)} $mtu",
                "smtu ${DiagLog.short(device.address)}")
            meshBle.serverLink(device).mtu = mtu
        }
    }

    override fun onCharacteristicReadRequest(
        device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic,
    ) { runCatching { meshBle.server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, ByteArray(0)) } }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
    ) {
        // The response echoes the received bytes and is sent before the write is processed on the
        // handler.
        if (responseNeeded) runCatching {
            meshBle.server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
        // The bytes are copied so the posted work keeps its own array.
        value?.let { val v = it.copyOf(); meshBle.handler.post {
            if (!meshBle.running || characteristic.uuid != MeshBle.CHAR_UUID) return@post
            if (preparedWrite) {
                // Queue fragment until ExecuteWrite; drop the whole queue once it grows past its bounds
                val b = meshBle.prepared.getOrPut(device.address) { mutableListOf() }
                // Limits are 512 fragments or 65536 bytes. E.g. 511 queued fragments totalling
                // 65000 B plus a 600 B fragment gives 65600, so the queue and this fragment are
                // dropped; a later fragment starts a fresh queue through `getOrPut`.
                if (b.size >= 512 || b.sumOf { it.second.size } + v.size > 65536)
                    meshBle.prepared.remove(device.address)
                else b.add(offset to v)
            } else meshBle.inboundWrite(device, offset, v)
        } }
    }
    /**
     * Long-write (prepared) commit/abort. The response is sent first; then the fragments queued
     * for the device are removed and, on `execute=true` while running, fed to `inboundWrite`
     * in ascending-offset order. Otherwise they are discarded.
     */
    override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
        // Confirm the transaction first…
        runCatching {
            meshBle.server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
        // …then commit or discard on the BLE thread (same handler as every other callback).
        meshBle.handler.post {
            // The queue is removed before the execute check, so an abort or a stop also clears it.
            val b = meshBle.prepared.remove(device.address) ?: return@post
            if (!execute || !meshBle.running) return@post
            // Sorting lets out-of-order fragments apply by ascending offset; the stable sort keeps
            // duplicate offsets in arrival order.
            b.sortedBy { it.first }.forEach { (o, v) -> meshBle.inboundWrite(device, o, v) }
        }
    }
    override fun onDescriptorWriteRequest(
        device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
    ) {
        if (responseNeeded) runCatching {
            meshBle.server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
        value?.let { val v = it.copyOf(); meshBle.handler.post {
            if (!meshBle.running || descriptor.uuid != MeshBle.CCCD_UUID) return@post
            // Only bit 0 (notifications) counts. An empty value, or an indication-only value
            // `0x02`, is treated as unsubscribe.
            val sub = v.isNotEmpty() && v[0].toInt() and 0x01 != 0
            meshDiag.log("server: ${DiagLog.short(device.address)} ${if (sub) "subscribed" else "unsubscribed"}",
                "sub ${DiagLog.short(device.address)}")
            if (sub) meshBle.serverUp(meshBle.serverLink(device)) else meshBle.serverDown(device.address)
        } }
    }
    override fun onDescriptorReadRequest(
        device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor,
    ) {
        // The reply reflects the link's `up` flag rather than any stored descriptor value. It is
        // read directly, without posting to the handler.
        val up = meshBle.serverLinks[device.address]?.up == true
        runCatching {
            meshBle.server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                if (up) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
        }
    }
    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        meshBle.handler.post {
            if (status != BluetoothGatt.GATT_SUCCESS) meshDiag.log(
                "server: notify to ${DiagLog.short(device.address)} failed status $status",
                "nfail ${DiagLog.short(device.address)}",
            )
            // `sent()` runs even when the notification failed; a non-success status is only
            // logged.
            meshBle.serverLinks[device.address]?.sent()
        }
    }
}
