// JOBS.md rows 35-38
package com.dalvitor.pyblock.ui.mesh

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.mesh.HandlerMeshScheduler
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshEngine
import com.dalvitor.pyblock.data.mesh.MeshHardening
import com.dalvitor.pyblock.data.mesh.MeshIdentity
import com.dalvitor.pyblock.data.mesh.MeshLink
import com.dalvitor.pyblock.data.mesh.MeshListener
import com.dalvitor.pyblock.data.mesh.MeshPayRequests
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.startStandIns
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The mesh from the app's start: switched on in the settings console (or the room), the chat tab's MESH room sends a
 * line, a nearby peer is verified by its QR and hears a pay request made in the room.
 */
@RunWith(RobolectricTestRunner::class)
class MeshRoomTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            startStandIns()
        }
    }

    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Mesh keeps the first context it was started with: stop it and let the next start bind its own. */
    @After
    fun forgetMesh() {
        Mesh.enabled = false
        Mesh.clearHistory()
        Mesh::class.java.getDeclaredField("appCtx").apply { isAccessible = true }.set(null, null)
    }

    private fun waitFor(text: String) = settle { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theMeshTurnedOnInSettingsCarriesALineFromTheChatTabsRoom() {
        // A phone with Bluetooth LE, its permissions granted and the adapter on.
        shadowOf(app).grantPermissions(*Mesh.requiredPermissions())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        @Suppress("DEPRECATION") app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        Mesh::class.java.getDeclaredField("appCtx").apply { isAccessible = true }.set(null, null)
        launchApp(ui)

        ui.onNodeWithContentDescription("Chat").performClick()
        ui.onNodeWithContentDescription(app.getString(R.string.chatx_settings)).performClick()
        // The console lies over the chat tab, whose MESH chip shares the page's name.
        ui.onAllNodesWithText(app.getString(R.string.mesh_page_title).uppercase()).onLast().performScrollTo().performClick()
        ui.onNodeWithText(app.getString(R.string.mesh_title)).performScrollTo().performClick()
        waitFor(app.getString(R.string.mesh_status_searching))
        assertTrue(Mesh.enabled)
        // ✕ leaves the page, then the console.
        repeat(2) { ui.onNodeWithContentDescription(app.getString(R.string.sha_page_close)).performClick() }

        ui.onNodeWithText(app.getString(R.string.chatx_mesh)).performClick()
        ui.onNode(hasSetTextAction()).performTextInput("hello mesh")
        ui.onNodeWithText(app.getString(R.string.mesh_send)).performClick()
        waitFor("hello mesh")
        assertEquals("hello mesh", Mesh.timeline.value.last().content)
    }

    /** A phone nearby: its own engine, joined to ours by an in-memory link on the mesh thread. */
    private class Peer(ours: MeshEngine, h: Handler) : MeshListener {
        val id = MeshIdentity.random()
        val control = CopyOnWriteArrayList<String>()
        val engine = MeshEngine(id, "bob", HandlerMeshScheduler(h), this)
        override fun onControl(peerID: String, text: String) { control += text }

        init {
            fun end(name: String, to: () -> Pair<MeshEngine, String>) = object : MeshLink {
                override val id = name
                override val writeLimit = 512
                override fun send(data: ByteArray) { h.post { val (e, l) = to(); e.onFrame(l, data) } }
                override fun close() {}
            }
            h.post {
                ours.linkUp(end("bob") { engine to "us" })
                engine.linkUp(end("us") { ours to "bob" })
            }
            h.postDelayed({ engine.ensureSession(ours.myPeerID) }, 50)
        }
    }

    /** Waits (bounded) while the mesh thread and the main looper run. */
    private fun settle(what: () -> Boolean) = try {
        ui.waitUntil(20_000) {
            ui.mainClock.advanceTimeBy(100)
            shadowOf(Mesh.ensureThread().looper).idleFor(Duration.ofMillis(100))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            what()
        }
    } catch (e: ComposeTimeoutException) {
        ui.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println("ROOT $it:\n" + ui.onAllNodes(isRoot())[it].printToString()) }
        throw e
    }

    /** Starts the app, turns the mesh on from the chat tab's MESH room, and brings bob in with a session. */
    private fun roomWithBob(): Peer {
        shadowOf(app).grantPermissions(*Mesh.requiredPermissions())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        @Suppress("DEPRECATION") app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        Mesh::class.java.getDeclaredField("appCtx").apply { isAccessible = true }.set(null, null)
        launchApp(ui)
        // The room's clocks tick on: time moves only while a test waits.
        ui.mainClock.autoAdvance = false
        tap(hasContentDescription("Chat"))
        tap(hasText(app.getString(R.string.chatx_mesh)))
        tap(hasContentDescription(app.getString(R.string.mesh_turn_on)))
        settle { Mesh.engine != null }
        val bob = Peer(Mesh.engine!!, Mesh.ensureThread())
        settle {
            bob.id.peerID in Mesh.liveCaps.value && bob.id.peerID in Mesh.sessionHashes.value &&
                Mesh.peers.value.any { it.peerID == bob.id.peerID }
        }
        return bob
    }

    /** The first node [m] matches, once one shows. */
    private fun on(m: SemanticsMatcher): SemanticsNodeInteraction {
        settle { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return ui.onAllNodes(m)[0]
    }

    private fun tap(m: SemanticsMatcher) = on(m and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    private fun tapInSheet(text: String) = tap(hasText(text, substring = true) and hasAnyAncestor(isDialog()))

    /** Shows [text] as a QR code to the scanner's camera, one NV21 preview frame. */
    private fun showToCamera(text: String) {
        fun views(v: View): Sequence<View> =
            sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        fun surfaces() = ShadowDialog.getShownDialogs().asSequence().flatMap { views(it.window!!.decorView) }.filterIsInstance<SurfaceView>()
        settle { surfaces().any() }
        val surface = surfaces().first()
        val callback = shadowOf(surface).fakeSurfaceHolder.callbacks.single()
        callback.surfaceCreated(surface.holder)
        // The camera the scanner opened for that surface.
        val session = callback.javaClass.declaredFields.first { it.type.simpleName == "ScanSession" }.apply { isAccessible = true }.get(callback)
        @Suppress("DEPRECATION")
        val cam = session.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(session) as android.hardware.Camera
        @Suppress("DEPRECATION") val size = cam.parameters.previewSize
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) frame[y * size.width + x] = 0
        shadowOf(cam).invokePreviewCallback(frame)
    }

    @Test
    fun aPeerIsVerifiedInPersonByScanningItsQr() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val bob = roomWithBob()
        tap(hasContentDescription(app.getString(R.string.mesh_a11y_new)))
        tapInSheet(app.getString(R.string.m1u_verify_in_person).uppercase())
        tapInSheet("bob")
        // No name typed: the one bob's QR carries is kept.
        on(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextClearance()
        tapInSheet(app.getString(R.string.mv_scan))
        showToCamera(MeshContacts.qrText(bob.id.fingerprint, "Bob Smith"))
        waitFor(app.getString(R.string.mv_verified_as, "Bob Smith"))
        assertEquals("qr", MeshContacts.contacts.value.getValue(bob.id.fingerprint).method)
        // Now a contact, the card shows the code bob's phone derives from its own side of the handshake.
        val hash = Mesh.sessionHashes.value.getValue(bob.id.peerID).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        waitFor(MeshContacts.displayCode(MeshHardening.pairingCode(bob.id.fingerprint, Mesh.identity().fingerprint, hash)))
        settle { MeshContacts.verifiedPeers.value[bob.id.peerID]?.name == "Bob Smith" }
    }

    @Test
    fun aPayRequestMadeInTheRoomReachesAVerifiedPeer() {
        val bob = roomWithBob()
        // The request asks to be paid to this phone's wallet.
        val key = VanityCrypto.hardenedRandom32(ByteArray(0))
        val w = VanityWallet(UUID.randomUUID().toString(), "mesh", VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        assertTrue(WalletStore.add(app, w, VanityCrypto.wifCompressed(key)))
        MeshContacts.save(bob.id.fingerprint, "Bob", "qr")
        settle { bob.id.peerID in MeshContacts.verifiedPeers.value }
        tap(hasContentDescription(app.getString(R.string.mesh_a11y_new)))
        tapInSheet(app.getString(R.string.ms_req_open).uppercase())
        on(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("25000")
        tapInSheet(app.getString(R.string.ms_req_go))
        settle { bob.control.isNotEmpty() }
        // Bob's engine got the request for this wallet's address and amount, sealed to him.
        val heard = bob.control.single()
        assertTrue(heard, heard.contains(w.address) && heard.contains("25000"))
        waitFor(app.getString(R.string.ms_req_heard_by, 1))
        // Cancelled, the request leaves the room and bob is told.
        tapInSheet(app.getString(R.string.ms_req_cancel))
        settle { bob.control.size == 2 }
        assertEquals(null, MeshPayRequests.mine.value)
    }
}
