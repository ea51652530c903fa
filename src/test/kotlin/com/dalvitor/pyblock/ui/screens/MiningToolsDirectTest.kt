// JOBS.md rows 43, 45, 46: worker search, node map and the game, drawn on their own (from the app's start they
// stall on state other test classes leave).
package com.dalvitor.pyblock.ui.screens

import android.app.Application
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.data.store.DefenderStore
import com.dalvitor.pyblock.data.store.DeviceStore
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.screens.academy.BitcoinAcademyScreen
import com.dalvitor.pyblock.ui.screens.address.MyAddressScreen
import com.dalvitor.pyblock.ui.screens.cleanblocks.CleanBlocksScreen
import com.dalvitor.pyblock.ui.screens.cleanblocks.treemap
import com.dalvitor.pyblock.ui.screens.game.DefenderGame
import com.dalvitor.pyblock.ui.screens.game.Difficulty
import com.dalvitor.pyblock.ui.screens.game.NodeDefenderScreen
import com.dalvitor.pyblock.ui.screens.mining.MiningModel
import com.dalvitor.pyblock.ui.screens.mining.MiningScreen
import com.dalvitor.pyblock.ui.screens.nodemap.NodeMapScreen
import com.dalvitor.pyblock.ui.screens.orders.OrdersScreen
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.stats.StatsViewModel
import com.dalvitor.pyblock.ui.screens.stats.chirpDraw
import com.dalvitor.pyblock.ui.screens.template.TemplateScreen
import com.dalvitor.pyblock.ui.screens.workers.WorkerSearchScreen
import com.dalvitor.pyblock.ui.theme.LocalSober
import com.dalvitor.pyblock.ui.theme.PyBlockTheme
import kotlin.math.ln
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mining tools drawn in Compose against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MiningToolsDirectTest {
    companion object {
        const val ME = "bc1qminer7x3k9v2lq8d5w0n4r6t1y2u3i4o5p6as"

        @BeforeClass @JvmStatic
        fun start() {
            KeystoreStandIn.install()
            BackendStandIn.start()
            forgetDevice()
        }

        /** DeviceStore outlives a test class; each class starts (and leaves) it without credentials. */
        @AfterClass @JvmStatic
        fun forgetDevice() {
            DeviceStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        }
    }

    @get:Rule val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun doc(s: String) = Json.parseToJsonElement(s)
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun stores() {
        AddressStore.init(ctx)
        DeviceStore.init(ctx)
        EntitlementsStore.init(ctx)
        DefenderStore.init(ctx)
    }

    /** Screens as the app draws them, with the ambient animations off. */
    private fun show(content: @Composable () -> Unit) =
        compose.setContent { PyBlockTheme { CompositionLocalProvider(LocalSober provides true) { content() } } }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }


    @Test
    fun workerSearchListsTheAddressWorkersMarksAStaleOneOfflineAndArmsRigWatch() {
        BackendStandIn.pool["/api/app/workers.php"] = doc("""{"$ME":{"workers":2,"worker":[
            {"workername":"$ME.s19","hashrate1m":"110T","hashrate1hr":"105T","hashrate1d":"100T","lastshare":${now - 30}},
            {"workername":"$ME","hashrate1m":"0","hashrate1hr":"1T","hashrate1d":"9T","lastshare":${now - 3600}}]}}""")
        show { WorkerSearchScreen() }
        compose.onNode(hasSetTextAction()).performTextInput("  bc1qnobody  ")
        compose.onNodeWithText("Search").performClick()
        waitFor("No workers", substring = true)
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(ME)
        compose.onNodeWithText("Search").performClick()
        waitFor("s19")
        compose.onNodeWithText("110T").assertExists()
        // No share for an hour, and no worker name after the address: the default label, offline.
        compose.onNodeWithText("default").assertExists()
        compose.onNodeWithText("✗ ").assertExists()
        compose.onNodeWithText("◆ ").assertExists()
        // Rig Watch: arm an offline alert for the named worker, then take it back.
        compose.onAllNodesWithText("Alert me if offline")[0].performScrollTo().performClick()
        waitFor("Alert on ✓")
        val armed = BackendStandIn.rigTargets.values.flatten().single()
        assertEquals("s19", armed["worker_name"]?.jsonPrimitive?.content)
        assertEquals(ME, armed["btc_address"]?.jsonPrimitive?.content)
        compose.onNodeWithText("Alert on ✓").performClick()
        compose.waitUntil(20_000) { BackendStandIn.rigTargets.values.all { it.isEmpty() } }
        waitFor("Alert me if offline")
        compose.onNodeWithText("Alert on ✓").assertDoesNotExist()
    }


    @Test
    fun nodeMapCountsItsPeers() {
        BackendStandIn.pool["/api/app/node_map.php"] = doc("""{"points":[{"node":"home","geo":{"lat":40.4,"lon":-3.7}},
            {"node":"p1","geo":{"lat":52.5,"lon":13.4}},{"node":"p2","geo":{"lat":35.7,"lon":139.7}}]}""")
        BackendStandIn.pool["/api/app/land.php"] = doc("""[{"lon":[0,10,10,0],"lat":[0,0,10,10]}]""")
        // The globe spins on every frame; the clock moves one frame at a time.
        compose.mainClock.autoAdvance = false
        show { NodeMapScreen() }
        compose.waitUntil(20_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodes(hasText("3 nodes")).fetchSemanticsNodes().isNotEmpty()
        }
    }


    @Test
    fun theGameEndsAndPostsItsScoreToTheBoard() {
        show { NodeDefenderScreen() }
        compose.onNode(hasSetTextAction()).performTextInput("SATOSHI")
        compose.onNodeWithText("START").performClick()
        // No taps: the banks land and the node is lost.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("GAME OVER")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("SUBMIT SCORE").performClick()
        waitFor("Global rank #1")
        val posted = BackendStandIn.boards["NORMAL"].orEmpty().single()
        assertEquals("SATOSHI", posted["name"]?.jsonPrimitive?.content)
        assertEquals(DefenderStore.getHandle(), posted["handle"]?.jsonPrimitive?.content)
        compose.onNodeWithText("HIGH SCORES").performClick()
        waitFor("SATOSHI")
    }

}
