// JOBS.md rows 39-48 (the mining tab and its tools, reached from the app's start); the rules they rest on.
package com.dalvitor.pyblock.ui.screens

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.ChirpMiner
import com.dalvitor.pyblock.data.store.AddressStore
import com.dalvitor.pyblock.data.store.DefenderStore
import com.dalvitor.pyblock.data.store.DeviceStore
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.screens.cleanblocks.treemap
import com.dalvitor.pyblock.ui.screens.game.DefenderGame
import com.dalvitor.pyblock.ui.screens.game.Difficulty
import com.dalvitor.pyblock.ui.screens.mining.MiningModel
import com.dalvitor.pyblock.ui.screens.mining.ShaBlockChime
import com.dalvitor.pyblock.ui.screens.mining.ShaBlocksFeed
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.stats.StatsViewModel
import com.dalvitor.pyblock.ui.screens.stats.chirpDraw
import java.util.Locale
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
import org.robolectric.Shadows.shadowOf

/** The mining tab and its tools, as a user reaches them from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MiningScreensTest {
    /**
     * Shared by the whole class: the tracked address, a fixed now, the class setup and the pool
     * answers that BackendStandIn serves.
     */
    companion object {
        /**
         * The JSON fixtures key workers and UTXOs by this address; every test that adds it to
         * AddressStore removes it again in finally.
         */
        const val ME = "bc1qminer7x3k9v2lq8d5w0n4r6t1y2u3i4o5p6as"
        /**
         * Taken once, in Unix seconds, so a fixture time of now - 600 is ten minutes old.
         */
        private val now = System.currentTimeMillis() / 1000

        @BeforeClass @JvmStatic
        fun start() {
            KeystoreStandIn.install()
            BackendStandIn.start()
            forgetDevice()
        }

        /** DeviceStore outlives a test class; each class starts (and leaves) it without credentials. */
        @AfterClass @JvmStatic
        fun forgetDevice() {
            // Sets DeviceStore's private static prefs field to null through reflection.
            DeviceStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        }

        /**
         * Parses fixture JSON into a JsonElement, so a malformed fixture throws during setup, not
         * inside a screen.
         */
        fun doc(s: String) = Json.parseToJsonElement(s)

        /**
         * Fills BackendStandIn.pool with one answer per endpoint the pool view reads; tests that
         * need a variant overwrite an entry after calling this.
         */
        fun pools() {
            val p = BackendStandIn.pool
            // WAVICLES reports its hashrate in GH/s (1,500,000 GH/s = 1.5 PH/s), and its only
            // block is two hours old.
            p["/api/app/wavicles_stats.php"] = doc("""{"ok":true,"chain":"sha256","hashrate":{"pool_ghs":1500000},"gateways":4,
                "window":{"identities":7},"listening":90000,
                "blocks":[{"height":901200,"ts":${now - 7200},"finder":"bc1qfinder00000000000000","coinbase_value":312500000,"pool_sats":3125000}]}""")
            // CHIRP's 250 is in TH/s, as the 2.20 PH/s total in the first test shows.
            p["/api/app/chirp_stats.php"] = doc("""{"hashrate":250,"workers":12,"blocks":3,"candidates":5,"min_days":7,"min_power":1e12}""")
            // Two eligible miners weighing 3 and 1, so the tracked address holds 3 / 4 = 75.00% of
            // the eligible weight.
            p["/api/app/chirp_miners.php"] = doc("""[{"address":"$ME","eligible":true,"weight":3,"days":10,"power":2e12},
                {"address":"bc1qother00000000000000000000","eligible":true,"weight":1,"days":30,"power":5e12}]""")
            p["/api/app/carousel_stats.php"] = doc("""{"hashrate_th":300,"miners":9,"suppliers":3,"bestdiff":1.5e12,"luck_pct":120}""")
            p["/api/app/carousel_ring.php"] = doc("""{"rotations":[{"supplier":"ALPHA SUPPLY"},{"supplier":"BETA"}],"valid_members":5,"total_members":9}""")
            p["/api/app/sv2_stats.php"] = doc("""{"hashrate":100,"workers":4,"blocks":2,"bestdiff":2e12}""")
            // sv2_workers lists the tracked address at 42 TH/s, the figure the SV2 view shows.
            p["/api/app/sv2_workers.php"] = doc("""{"miners":[{"address":"$ME","valid":true,"hashrate":42,"workers":2,"share_pct":12.5,"blocks":1}]}""")
            p["/api/app/datum_stats.php"] = doc("""{"Workers":3,"hashrate1m":50}""")
            // block_odds gives the chain height 901234 that the pool view shows.
            p["/api/app/block_odds.php"] = doc("""{"height":901234,"difficulty":1.2e14}""")
            // The one recent block is ten minutes old (now - 600).
            p["/api/app/recent_blocks.php"] = doc("""{"blocks":[{"height":901233,"pool":"chirp","result":"sha256","valid":true,"date_time":${now - 600}}]}""")
        }
    }

    /**
     * Launches MainActivity for every test, so each test begins at the app's start.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** The screens poll the pool on timers: the clock moves only while a test waits, 50 ms a look. */
    @Before
    fun holdTheClock() {
        compose.mainClock.autoAdvance = false
    }

    /**
     * Each poll advances the paused main clock by 50 ms before checking, so waiting also drives
     * the screens' timers; on timeout, every root's semantics tree is printed with the label, and
     * the exception is rethrown.
     */
    private fun until(timeoutMs: Long = 20_000, what: String = "", cond: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) { compose.mainClock.advanceTimeBy(50); cond() }
    } catch (e: ComposeTimeoutException) {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
            println("ROOT $it (waiting for $what):\n" + compose.onAllNodes(isRoot())[it].printToString())
        }
        throw e
    }

    /**
     * True if any node matches; it does not fail when none do.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /** The first node [m] matches, once one shows. */
    private fun on(m: SemanticsMatcher): SemanticsNodeInteraction {
        // The matcher's description labels the wait in any timeout dump.
        until(what = m.description) { has(m) }
        return compose.onAllNodes(m)[0]
    }

    private fun waitFor(text: String, substring: Boolean = false) = until(what = text) { has(hasText(text, substring)) }

    /** Opens the Mining tab (on its POOL view), then taps each text of [path] in turn. */
    private fun go(vararg path: String) {
        // Setting the segment before the tab tap means each go() starts from the POOL view,
        // whatever an earlier test left.
        MiningModel.select(ctx, MiningModel.Segment.POOL)
        // Matching the Tab role as well as the description picks the navigation tab itself.
        compose.onNode(hasContentDescription("Mining") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        path.forEach { tap(it) }
    }

    /** The shared blocks feed and the chime hold off a reload for a minute of real time, which a test can't wait. */
    private fun feedDue() = listOf(ShaBlocksFeed::class.java to "last", ShaBlockChime::class.java to "lastFeed")
        .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.setLong(null, 0L) }

    private fun tap(text: String) {
        // Taps through the OnClick semantics action on the first clickable node whose text matches
        // exactly.
        on(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun miningTabShowsPoolStatsAFoundBlockAndEachPool() {
        pools()
        // Added before the screen opens and removed in finally, so later tests start without it.
        AddressStore.add(ME, "rig")
        try {
            go()
            // 1500 (WAVICLES, GH/s in) + 250 + 300 + 100 + 50 TH/s; 7 + 12 + 9 + 4 + 3 workers.
            waitFor("2.20 PH/s")
            compose.onNodeWithText("35").assertExists()
            // #901233 comes from recent_blocks and 901234 from block_odds.
            compose.onNodeWithText("#901233").assertExists()
            compose.onNodeWithText("901234").assertExists()
            on(hasContentDescription("WAVICLES")).performClick()
            // With WAVICLES alone, 1,500,000 GH/s shows as 1.50 PH/s, next to its block #901200.
            waitFor("1.50 PH/s")
            waitFor("#901200")
            // While the screen shows, the chime polls the shared feed each minute and names a new block.
            BackendStandIn.pool["/api/app/recent_blocks.php"] =
                doc("""{"blocks":[{"height":901240,"pool":"chirp","result":"sha256","valid":true,"date_time":$now}]}""")
            // Zeroing the throttle timestamps and then advancing the main clock by a minute lets
            // the chime poll once and find block 901240.
            feedDue()
            compose.mainClock.advanceTimeBy(60_000)
            // The chime's text formats the height with a grouping comma, 901,240.
            waitFor(ctx.getString(R.string.shm_mining_new_block, "901,240"))
            on(hasContentDescription("CHIRP")).performClick()
            // The tracked address is the only match in the draw: its slice of the eligible weight.
            waitFor("75.00%")
            // The replaced recent_blocks answer now shows on the CHIRP view as well.
            waitFor("#901240")
            on(hasContentDescription("CAROUSEL")).performClick()
            waitFor("ALPHA SUPPLY")
            on(hasContentDescription("SV2")).performClick()
            // 42 TH/s is the tracked address's row from sv2_workers.
            waitFor("42 TH/s")
        } finally {
            AddressStore.remove(ME)
        }
    }

    @Test
    fun theChirpDrawIsRecomputedFromATypedSeedAndWaviclesDetailSplitsTheBlock() {
        pools()
        // This WAVICLES answer has no hashrate, only a window sample: 312,500,000 sats of block
        // value and 2,000,000 sats of fee.
        BackendStandIn.pool["/api/app/wavicles_stats.php"] = doc("""{"ok":true,"chain":"sha256","gateways":4,
            "window":{"identities":7,"sample_value":312500000,"sample_fee_sats":2000000,"fill_percent":37.5}}""")
        go()
        on(hasContentDescription("CHIRP")).performClick()
        tap("VERIFY THE DRAW")
        on(hasSetTextAction()).performTextInput("00000000000000000001a2b3")
        // u is the top 53 bits of SHA-256("seed:address"); the address holds 3 of the 4 eligible weight.
        val h = java.security.MessageDigest.getInstance("SHA-256").digest("00000000000000000001a2b3:$ME".toByteArray())
        // Takes the first 8 digest bytes, shifts them right by 11 to keep 53 bits, adds 0.5 and
        // divides by 2^53, so u always lies strictly between 0 and 1.
        val u = ((java.math.BigInteger(1, h.copyOf(8)).toLong() ushr 11) + 0.5) / (1L shl 53)
        // %% prints a literal percent sign, and the US locale keeps the decimal point a dot.
        waitFor(String.format(Locale.US, "u %.6f · 75.00%%", u))
        // The other miner's 1 / 4 = 25.00% shows on the same sheet.
        compose.onNodeWithText("25.00%", substring = true).assertExists()
        on(hasContentDescription("Close")).performClick()
        on(hasContentDescription("WAVICLES")).performClick()
        tap("POOL DETAILS")
        // The window gets the block less the pool's fee.
        waitFor("3.10500000 BTC")
        // 2,000,000 / 312,500,000 = 0.64%, the fee's share of the block.
        compose.onNodeWithText("Pool fee (0.64%)").assertExists()
        compose.onNodeWithText("Window 37.50% full").assertExists()
    }

    @Test
    fun workerSearchListsTheAddressWorkersMarksAStaleOneOfflineAndArmsRigWatch() {
        // The address has two workers: s19, with a share 30 s ago, and one named just by the
        // address, whose last share is an hour old.
        BackendStandIn.pool["/api/app/workers.php"] = doc("""{"$ME":{"workers":2,"worker":[
            {"workername":"$ME.s19","hashrate1m":"110T","hashrate1hr":"105T","hashrate1d":"100T","lastshare":${now - 30}},
            {"workername":"$ME","hashrate1m":"0","hashrate1hr":"1T","hashrate1d":"9T","lastshare":${now - 3600}}]}}""")
        go("WORKERS")
        // A query that is padded with spaces and matches no one must answer "No workers".
        on(hasSetTextAction()).performTextInput("  bc1qnobody  ")
        tap("Search")
        waitFor("No workers", substring = true)
        on(hasSetTextAction()).performTextClearance()
        on(hasSetTextAction()).performTextInput(ME)
        tap("Search")
        // The worker's label is the part after the address and its dot, here s19.
        waitFor("s19")
        compose.onNodeWithText("110T").assertExists()
        // No share for an hour, and no worker name after the address: the default label, offline.
        compose.onNodeWithText("default").assertExists()
        compose.onNodeWithText("✗ ").assertExists()
        compose.onNodeWithText("◆ ").assertExists()
        // Rig Watch: arm an offline alert for the named worker, then take it back.
        tap("Alert me if offline")
        waitFor("Alert on ✓")
        // Exactly one rig target is registered across all devices, and it carries the worker name
        // and the address.
        val armed = BackendStandIn.rigTargets.values.flatten().single()
        assertEquals("s19", armed["worker_name"]?.jsonPrimitive?.content)
        assertEquals(ME, armed["btc_address"]?.jsonPrimitive?.content)
        tap("Alert on ✓")
        // Tapping again takes the alert back, and every device's target list must become empty.
        until { BackendStandIn.rigTargets.values.all { it.isEmpty() } }
        waitFor("Alert me if offline")
        compose.onNodeWithText("Alert on ✓").assertDoesNotExist()
    }

    @Test
    fun nodeMapCountsItsPeersAndItsCornerOpensTheGameWhoseScoreIsPosted() {
        // Three points, home and two peers, are counted as 3 nodes.
        BackendStandIn.pool["/api/app/node_map.php"] = doc("""{"points":[{"node":"home","geo":{"lat":40.4,"lon":-3.7}},
            {"node":"p1","geo":{"lat":52.5,"lon":13.4}},{"node":"p2","geo":{"lat":35.7,"lon":139.7}}]}""")
        BackendStandIn.pool["/api/app/land.php"] = doc("""[{"lon":[0,10,10,0],"lat":[0,0,10,10]}]""")
        go("NODE MAP")
        waitFor("3 nodes")
        // The corner button opens the game.
        tap("⛶")
        on(hasSetTextAction()).performTextInput("SATOSHI")
        tap("START")
        // No taps: the banks land and the node is lost.
        until(60_000, "GAME OVER") { has(hasText("GAME OVER")) }
        tap("SUBMIT SCORE")
        waitFor("Global rank #1")
        // Exactly one score is posted, on the NORMAL board, carrying the typed name and the
        // device's defender handle.
        val posted = BackendStandIn.boards["NORMAL"].orEmpty().single()
        assertEquals("SATOSHI", posted["name"]?.jsonPrimitive?.content)
        assertEquals(DefenderStore.getHandle(), posted["handle"]?.jsonPrimitive?.content)
        tap("HIGH SCORES")
        waitFor("SATOSHI")
    }

    @Test
    fun ordersOfThisDeviceAreListed() {
        // credentials() is awaited with runBlocking; first is the key the orders are filed under.
        val id = runBlocking { DeviceStore.credentials()!!.first }
        // One submitted order; its id appears cut to its first eight characters, #ord12345.
        BackendStandIn.ordersByDevice[id] = mutableListOf(doc(
            """{"id":"ord12345xyz","port":5554,"status":"submitted","total_sats":150000,"hashrate_phs":2.5,"duration_h":24}""") as JsonObject)
        // The row counts the orders in flight.
        go("1 active")
        // Orders show only once a mining address is tracked.
        waitFor("Add a mining address first", substring = true)
        // Tracking an address with no label makes the list appear without reopening the screen.
        AddressStore.add(ME, null)
        try {
            waitFor("CHIRP · #ord12345")
            compose.onNodeWithText("SUBMITTED").assertExists()
        } finally {
            AddressStore.remove(ME)
        }
    }

    @Test
    fun myAddressShowsItsWorkersAndPayoutsAndSaysWhenAnotherMinesNowhere() {
        // A tracked address with no entry in either workers.php or wallet_utxos.php.
        val stranger = "bc1qstranger0000000000000000000zz9k2"
        BackendStandIn.pool["/api/app/workers.php"] = doc("""{"$ME":{"workers":1,"worker":[
            {"workername":"$ME.s21","hashrate1m":"120000","hashrate1hr":"1","hashrate1d":"1","lastshare":${now - 20}}]}}""")
        // The unconfirmed output is no payout yet.
        BackendStandIn.byAddress.getOrPut("/api/app/wallet_utxos.php") { java.util.concurrent.ConcurrentHashMap() }[ME] =
            doc("""{"utxos":[{"txid":"aa11","vout":0,"value":3125000,"height":901200,"coinbase":true},
                {"txid":"bb22","vout":1,"value":500,"height":0}]}""")
        AddressStore.add(ME, "rig")
        AddressStore.add(stranger, null)
        try {
            go("My miner")
            waitFor("s21")
            // Only the coinbase output at height 901200 counts as a payout; the 500 sat output at
            // height 0 is left out.
            waitFor("+3,125,000 sats")
            compose.onNodeWithText("3,125,000 sats").assertExists()
            compose.onNodeWithText("+500 sats").assertDoesNotExist()
            // The address chip is found by the address's last eight characters.
            tap(stranger.takeLast(8))
            waitFor("Not mining here")
            // After switching addresses, the first address's worker no longer shows.
            compose.onNodeWithText("s21").assertDoesNotExist()
        } finally {
            AddressStore.remove(ME); AddressStore.remove(stranger)
        }
    }

    @Test
    fun templateCleanBlocksAndMinerSetupShowWhatTheyComputed() {
        // The template gives a height, a transaction count and a fee in sats; 12,345,678 sats
        // shows as 0.12345678 BTC.
        BackendStandIn.pool["/api/app/template.php"] = doc("""{"height":901235,"tx_count":3120,"fee_sats":12345678}""")
        BackendStandIn.pool["/api/app/cb_blocks.php"] = doc("""[{"height":901230,"ts":${now - 300},"vsize":998000,"fee_sats":5000000,"tx_count":3}]""")
        // Of the three transactions, only the one of 700 counts as a parasite: 2 clean, 1
        // parasite, and 700 / (300 + 700 + 100) = 63.6%.
        BackendStandIn.pool["/api/app/cb_detail.php"] = doc("""{"block":{"height":901230,"ts":${now - 300},"vsize":998000,"fee_sats":5000000,"tx_count":3},
            "txs":[{"v":300,"d":0},{"v":700,"d":1},{"v":100,"d":0}]}""")
        // A directory entry that MINER SETUP turns into the stratum URL checked below.
        val entry = doc("""{"pool":"datum","kind":"asic","host":"datum.pool.example","port":23335}""") as JsonObject
        // The directory list is changed under its own lock, both here and in finally.
        synchronized(BackendStandIn.directory) { BackendStandIn.directory += entry }
        go("TEMPLATE")
        waitFor("#901,235")
        compose.onNodeWithText("3,120").assertExists()
        compose.onNodeWithText("0.12345678 BTC").assertExists()
        // Tapping the Mining tab again goes back to the tab's root.
        go("CLEAN BLOCKS")
        tap("#901,230")
        waitFor("2 clean")
        compose.onNodeWithText("1 parasite").assertExists()
        compose.onNodeWithText("63.6%", substring = true).assertExists()
        AddressStore.add(ME, null)
        try {
            go("MINER SETUP")
            waitFor("stratum+tcp://datum.pool.example:23335")
            compose.onAllNodesWithText(ME)[0].assertExists()
        } finally {
            AddressStore.remove(ME)
            synchronized(BackendStandIn.directory) { BackendStandIn.directory -= entry }
        }
    }

    @Test
    fun academyOpensALessonAndLocksAPremiumOneOnTheFreeTier() {
        // The free tier is a precondition here, because the lesson's lock depends on it.
        assertEquals("free", EntitlementsStore.tier)
        // Clears any paywall left over, so the gate checked next comes from this tap.
        PaywallBus.dismiss()
        go("BITCOIN ACADEMY", "Coin control")
        // Opening the premium lesson raises the paywall with the ACADEMY gate.
        assertEquals(TierGate.ACADEMY, PaywallBus.ctx.value?.gate)
        PaywallBus.dismiss()
        tap("What Bitcoin is")
        waitFor("public ledger", substring = true)
    }

    @Test
    fun moreMenuShowsTheLastBlockAndOpensTheBlakeApp() {
        BackendStandIn.pool["/api/app/template.php"] = doc("""{"height":901235,"tx_count":3120,"fee_sats":12345678}""")
        go("MORE")
        waitFor("Get the BLAKE app")
        // The block at the foot of the menu: one tap fetches the chain height and shows the last block.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).onLast()
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor("901234")
        tap("Get the BLAKE app")
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://b.pool.example:8443/app.php", opened.dataString)
    }
}

/** The rules the mining jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MiningRulesTest {
    /**
     * Starts the backend once for the class; the refresh test reads pool answers from it.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun start() { BackendStandIn.start() }
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun gameScoresByWaveAndDifficultyAndEndsAfterThreeLandings() {
        // The fixed seed 7 makes bank positions, and so the whole run, repeatable.
        val g = DefenderGame(Difficulty.HARD, Random(7))
        g.step(0.01f)
        val b = g.banks.single()
        // Half a unit off in x misses, while 0.05 off in y still hits and scores 30 on HARD.
        assertFalse(g.tap(b.x + 0.5f, b.y))
        assertTrue(g.tap(b.x, b.y + 0.05f))
        assertEquals(30L, g.score)
        // Unstopped banks land, one shield each.
        repeat(2_000) { g.step(0.05f) }
        assertTrue(g.over)
        assertEquals(0, g.shields)
        // Once the game is over, taps are ignored.
        assertFalse(g.tap(0.5f, 0.5f))
    }

    @Test
    fun theDrawIsRecomputedFromTheSeedAndOnlyEligibleMinersTakePart() {
        // Of the four miners, the ineligible one and the zero-weight one are left out, so only the
        // first two take part.
        val miners = listOf(
            ChirpMiner("bc1qa", eligible = true, weight = 2.0), ChirpMiner("bc1qb", eligible = true, weight = 1.0),
            ChirpMiner("bc1qc", eligible = false, weight = 5.0), ChirpMiner("bc1qd", eligible = true, weight = 0.0),
        )
        val draw = chirpDraw("00000000000000000001a2b3", miners)
        assertEquals(setOf("bc1qa", "bc1qb"), draw.map { it.address }.toSet())
        // Each key is ln(u) / weight with u in (0, 1), so keys are negative and a heavier miner
        // sits closer to zero.
        draw.forEach { assertEquals(ln(it.u) / it.weight, it.key, 1e-12); assertTrue(it.u > 0 && it.u < 1) }
        // The draw comes back sorted by key, highest first.
        assertTrue(draw[0].key >= draw[1].key)
        // Upper case and a trailing space in the seed leave the draw unchanged.
        assertEquals(draw, chirpDraw("00000000000000000001A2B3 ", miners))
        assertTrue(draw.map { it.u } != chirpDraw("ff", miners).map { it.u })
    }

    @Test
    fun treemapTilesCoverTheBlockByWeight() {
        // Weights 6, 3, 1 and 0 over a 2 × 1 area: the zero-weight item gets no tile, and the rest
        // take 0.6, 0.3 and 0.1 of the area, i.e. 1.2, 0.6 and 0.2.
        val cells = treemap(listOf(6.0 to false, 3.0 to true, 1.0 to false, 0.0 to true), 2f, 1f)
        assertEquals(3, cells.size)
        assertEquals(2.0, cells.sumOf { (it.w * it.h).toDouble() }, 1e-4)
        assertEquals(listOf(1.2, 0.6, 0.2), cells.map { (it.w * it.h).toDouble() }.map { Math.round(it * 1e4) / 1e4 })
        assertEquals(listOf(false, true, false), cells.map { it.dirty })
        // Every tile lies inside the area, with 1e-4 allowed for float error.
        cells.forEach { assertTrue(it.x >= -1e-4 && it.y >= -1e-4 && it.x + it.w <= 2.0001f && it.y + it.h <= 1.0001f) }
    }

    @Test
    fun poolViewHidesAnotherChainsAnswerAndSaysOfflineWhenNothingAnswers() = runBlocking {
        MiningScreensTest.pools()
        // A scrypt answer counts as another chain's: wavicles stays null and wavOffline is set,
        // while the other pools still load.
        BackendStandIn.pool["/api/app/wavicles_stats.php"] = MiningScreensTest.doc("""{"ok":true,"chain":"scrypt","hashrate":{"pool_ghs":9}}""")
        val vm = StatsViewModel(ctx as Application)
        vm.refresh(force = true)
        assertTrue(vm.state.value.wavOffline)
        assertNull(vm.state.value.wavicles)
        assertEquals(250.0, vm.state.value.chirp?.hashrate)
        assertNull(vm.state.value.error)
        // With the backend offline, the state reports "Pool offline"; the finally puts it back
        // online for later tests.
        BackendStandIn.online = false
        try {
            vm.refresh(force = true)
            assertEquals("Pool offline", vm.state.value.error)
            // What was shown stays.
            assertEquals(250.0, vm.state.value.chirp?.hashrate)
        } finally {
            BackendStandIn.online = true
        }
    }
}
