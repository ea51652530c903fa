// JOBS.md rows 35, 38
package com.dalvitor.pyblock.ui.mesh

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.NostrRelay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mesh from the app's start: switched on in the settings console, then the chat tab's MESH room sends a line. */
@RunWith(RobolectricTestRunner::class)
class MeshRoomTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            KeystoreStandIn.install()
            BackendStandIn.start()
            NostrRelay().serve("relay.example")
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

    private fun waitFor(text: String) =
        ui.waitUntil(20_000) { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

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
}
