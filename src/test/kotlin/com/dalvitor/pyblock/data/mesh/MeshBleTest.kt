/*
 * Runs MeshBle over a MeshEngine on Robolectric's Bluetooth shadows, with every task posted to the
 * main looper and advanced by idling it. It checks that start refuses while the adapter is off,
 * and that scanning filters on SERVICE_UUID in an 8 s on, 2 s off cycle. It also checks that a
 * second engine's frames, written by a central as prepared writes, reach the first engine and bind
 * a link, and that stop closes the GATT server.
 */
package com.dalvitor.pyblock.data.mesh

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Handler
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The engine over MeshBle under Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class MeshBleTest {

    @Test
    fun runsOnlyWithBluetoothOnScansInItsDutyCycleAndLinksACentralThatWrites() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val main = Looper.getMainLooper()
        val handler = Handler(main)
        var peers = emptyList<MeshPeer>()
        val ann = MeshEngine(MeshIdentity.random(), "ann", HandlerMeshScheduler(handler), object : MeshListener {
            override fun onPeersChanged(list: List<MeshPeer>) { peers = list }
        })
        val ble = MeshBle(app, handler, ann)

        // The deprecated adapter calls flip the shadowed adapter off and on, so start can be tried
        // in both states.
        @Suppress("DEPRECATION") adapter.disable()
        assertFalse(ble.start())
        @Suppress("DEPRECATION") adapter.enable()
        assertTrue(ble.start())
        shadowOf(main).idle()

        // Scanning filters on the mesh service, 8 s on and 2 s off while on screen.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertEquals(MeshBle.SERVICE_UUID, scanner.activeScans.single().scanFilters().single().serviceUuid?.uuid)
        shadowOf(main).idleFor(Duration.ofSeconds(8))
        assertTrue(scanner.activeScans.isEmpty())
        shadowOf(main).idleFor(Duration.ofSeconds(2))
        assertEquals(1, scanner.activeScans.size)

        // A central writes bob's frames into our characteristic as long (prepared) writes.
        val server = ble.server!!
        val char = server.getService(MeshBle.SERVICE_UUID).getCharacteristic(MeshBle.CHAR_UUID)
        val central = adapter.getRemoteDevice("00:11:22:33:44:55")
        val gatt = shadowOf(server)
        val bob = MeshEngine(MeshIdentity.random(), "bob", HandlerMeshScheduler(handler), object : MeshListener {})
        bob.linkUp(object : MeshLink {
            override val id = "bob"
            override val writeLimit = 512
            // Each frame is split into two prepared writes at offsets 0 and half and then
            // executed, so MeshBle has to join the parts before handing the frame to the engine.
            override fun send(data: ByteArray) {
                val half = data.size / 2
                gatt.notifyOnCharacteristicWriteRequest(central, 1, char, true, true, 0, data.copyOfRange(0, half))
                gatt.notifyOnCharacteristicWriteRequest(central, 2, char, true, true, half, data.copyOfRange(half, data.size))
                gatt.gattServerCallback.onExecuteWrite(central, 3, true)
            }
            override fun close() {}
        })
        // Idling runs the posted frame handling, which updates the peer list.
        shadowOf(main).idle()
        assertEquals(listOf("bob" to true), peers.map { it.nickname to it.isConnected })
        // The link id is c: followed by the central's address.
        assertTrue(ann.isLinkBound("c:00:11:22:33:44:55"))

        ble.stop()
        assertTrue(gatt.isClosed)
    }
}
