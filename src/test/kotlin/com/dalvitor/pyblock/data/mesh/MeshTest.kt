package com.dalvitor.pyblock.data.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Mesh object from its switch to the room over MeshBle under Robolectric's Bluetooth shadows, the
 * transactions it holds for the relays, and its background mode.
 */
@RunWith(RobolectricTestRunner::class)
class MeshTest {

    private fun settle() {
        // Peer lists are published 100 ms after a change, so the clock moves on as the loopers run.
        repeat(5) {
            shadowOf(Mesh.ensureThread().looper).idleFor(Duration.ofMillis(150))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        }
    }

    @Test
    fun switchedOnWithBluetoothOffItWaitsThenRunsTheRoomWhenTheAdapterComesOn() {
        KeystoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Mesh.requiredPermissions())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        @Suppress("DEPRECATION") adapter.disable()

        // An app started by an earlier test class bound the mesh to its context: bind it to this one.
        Mesh::class.java.getDeclaredField("appCtx").apply { isAccessible = true }.set(null, null)
        Mesh.init(app)
        Mesh.enabled = true
        assertEquals(Mesh.Status.BLUETOOTH_OFF, Mesh.status.value)
        assertFalse(Mesh.running)

        @Suppress("DEPRECATION") adapter.enable()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        settle()
        assertEquals(Mesh.Status.ON, Mesh.status.value)
        assertTrue(Mesh.running)

        // A central writes bob's frames into our GATT server: bob shows up, and his line reaches the room.
        val server = Mesh.ble!!.server!!
        val char = server.getService(MeshBle.SERVICE_UUID).getCharacteristic(MeshBle.CHAR_UUID)
        val central = adapter.getRemoteDevice("00:11:22:33:44:66")
        val bob = MeshEngine(MeshIdentity.random(), "bob", HandlerMeshScheduler(Handler(Looper.getMainLooper())), object : MeshListener {})
        bob.linkUp(object : MeshLink {
            override val id = "bob"
            override val writeLimit = 512
            override fun send(data: ByteArray) {
                shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, char, false, false, 0, data)
            }
            override fun close() {}
        })
        settle()
        assertEquals(listOf("bob" to true), Mesh.peers.value.map { it.nickname to it.isConnected })
        bob.sendPublic("anyone out there?")
        settle()
        assertEquals(listOf("bob" to "anyone out there?"), Mesh.timeline.value.map { it.senderNickname to it.content })

        // Blocked, bob leaves the room and his lines no longer reach it.
        Mesh.block(bob.myPeerID)
        settle()
        assertTrue(Mesh.timeline.value.isEmpty())
        bob.sendPublic("let me back in")
        settle()
        assertTrue(Mesh.timeline.value.isEmpty())
        assertTrue(Mesh.peers.value.isEmpty())

        // A transaction held for the mesh goes out once the relays take it; a refusal settles it.
        var code = 503
        var body = ""
        StandIns.route("mempool.space") { MockResponse().setResponseCode(code).setBody(body) }
        StandIns.route("blockstream.info") { MockResponse().setResponseCode(code).setBody(body) }
        StandIns.start()
        val held = MeshTxOutbox.Entry("11".repeat(32), "02000000", System.currentTimeMillis())
        assertTrue(MeshTxOutbox.add(held))
        runBlocking { MeshTxOutbox.tick(app) }
        assertEquals(MeshTxOutbox.State.WAITING, MeshTxOutbox.entry(held.txid)!!.state)
        code = 200; body = held.txid
        runBlocking { MeshTxOutbox.tick(app) }
        assertEquals(MeshTxOutbox.State.BROADCAST, MeshTxOutbox.entry(held.txid)!!.state)
        code = 400; body = """{"code":-25,"message":"bad-txns-inputs-missingorspent"}"""
        assertTrue(MeshTxOutbox.add(held.copy(txid = "22".repeat(32))))
        runBlocking { MeshTxOutbox.tick(app) }
        val refused = MeshTxOutbox.entry("22".repeat(32))!!
        assertEquals(MeshTxOutbox.State.REJECTED to "bad-txns-inputs-missingorspent", refused.state to refused.lastError)

        // Background mode runs the mesh under the foreground service, and stops it when turned off.
        Mesh.setBackground(app, true)
        val started = shadowOf(app).nextStartedService
        assertEquals(MeshForegroundService::class.java.name, started.component!!.className)
        Robolectric.buildService(MeshForegroundService::class.java, started).create().startCommand(0, 1)
        assertTrue(Mesh.backgroundRunning.value)
        Mesh.setBackground(app, false)
        assertEquals(MeshForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        Mesh.enabled = false
        settle()
        assertEquals(Mesh.Status.OFF, Mesh.status.value)
        assertFalse(Mesh.running)
        assertTrue(shadowOf(server).isClosed)
    }
}
