// JOBS.md rows 18 (node dashboard), 19 (vanity address), 20 (PayJoin send), 53 (screen hygiene), each from the app's start.
package com.dalvitor.pyblock.ui.screens

import android.app.KeyguardManager
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.nostr.PayJoinCoordinator
import com.dalvitor.pyblock.data.nostr.PayJoinPeer
import com.dalvitor.pyblock.data.nostr.PayJoinState
import com.dalvitor.pyblock.data.nostr.PayJoinPeer.Companion.paid
import com.dalvitor.pyblock.data.nostr.PayJoinPeer.Companion.spends
import com.dalvitor.pyblock.data.store.PayJoinFeature
import com.dalvitor.pyblock.data.wallet.PayJoinTx
import com.dalvitor.pyblock.data.wallet.RawTx
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.ui.components.SENSITIVE_CLIP_TTL_MS
import com.dalvitor.pyblock.startStandIns
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WalletMoreScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var app: ActivityScenario<MainActivity>

    companion object {
        private const val PW = "correct horse"

        @BeforeClass @JvmStatic
        fun standIns() {
            startStandIns()
            ChainStandIn.start()
            // A quiet mempool: the peer's extra input costs the sender less than PayJoin.MAX_ADDITIONAL_FEE_SATS.
            ChainStandIn.fees = listOf(3, 2, 2, 1, 1)
        }
    }

    /** A fresh phone with a screen lock, the internet and a vault password set; Collaborative Send off. */
    @Before
    fun phone() {
        resetWallets(ctx)
        check(WalletVault.enable(ctx, PW))
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        internet(true)
        PayJoinFeature.init(ctx)
        PayJoinFeature.set(false)
    }

    /** No sync or poll loop keeps the app busy after a test; its screens leave (and drop what they hold). */
    @After
    fun quiet() {
        compose.mainClock.autoAdvance = false
        if (::app.isInitialized) app.close()
        WalletSyncManager.stopAll()
    }

    private fun launch() { app = launchApp(compose) }
    private fun str(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [check]; work posted to the main thread (e.g. a search's progress) runs meanwhile. */
    private fun until(what: String, ms: Long = 30_000, check: () -> Boolean) = runCatching {
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); check() }
    }.onFailure { throw AssertionError("no \"$what\" in\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), it) }
    private fun waitFor(text: String, ms: Long = 30_000) = until(text, ms) { has(text) }
    /** Taps the first button reading [text] (the kit's show it in capitals), else the first such text. */
    private fun tap(text: String) {
        val label = hasText(text) or hasText(text.uppercase())
        until(text) { compose.onAllNodes(label).fetchSemanticsNodes().isNotEmpty() }
        val buttons = compose.onAllNodes(label and hasClickAction())
        (if (buttons.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(label) else buttons)[0]
            .apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    /** Presses the innermost button reading [text] in a sheet (the sheet itself is clickable and reads its title). */
    private fun press(text: String) {
        val button = (hasText(text) or hasText(text.uppercase())) and hasClickAction()
        until(text) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        val all = compose.onAllNodes(button)
        all[all.fetchSemanticsNodes().size - 1].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    private fun type(i: Int, text: String) {
        val all = compose.onAllNodes(hasSetTextAction())
        all[if (i < 0) all.fetchSemanticsNodes().size + i else i].performTextInput(text)
        compose.waitForIdle()
    }
    /** Internet on or off, as the app's and the activity's connectivity services (one per context here) tell it. */
    private fun internet(on: Boolean) {
        val cms = mutableListOf(ctx.getSystemService(ConnectivityManager::class.java)!!)
        if (::app.isInitialized) app.onActivity { cms += it.getSystemService(ConnectivityManager::class.java)!! }
        for (cm in cms) cm.allNetworks.forEach { n ->
            shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also {
                if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            if (!on) shadowOf(cm).networkCallbacks.forEach { it.onLost(n) }
        }
    }
    private fun secureWindow(): Boolean {
        var on = false
        app.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        return on
    }

    /** Row 18: the status line opens the node dashboard, which shows the tip the node synced to. */
    @Test
    fun nodeDashboardShowsTheSyncedTip() {
        val key = VanityCrypto.hardenedRandom32(ByteArray(0))
        val w = VanityWallet(UUID.randomUUID().toString(), "watched", VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        check(WalletStore.add(ctx, w, VanityCrypto.wifCompressed(key)))
        ChainStandIn.fund(w.address, 12_000)
        ChainStandIn.mine()
        launch()
        val synced = str(R.string.addr_synced_tip, "${ChainStandIn.tipHeight}")
        waitFor(synced, 90_000)
        tap(synced)
        tap("NODE")
        waitFor(str(R.string.nodedash_status_synced))
        assertTrue(has("%,d".format(ChainStandIn.tipHeight)))
        assertTrue(has(str(R.string.nodedash_wallet_sats, 12_000L)))
    }

    /** Row 19: offline, from touch entropy, a search for a short prefix finds an address the saved wallet opens. */
    @Test
    fun vanityAddressIsFoundOfflineAndSavedAsAWallet() {
        launch()
        tap(str(R.string.home_or_import))
        tap(str(R.string.ac_generate_vanity))
        waitFor(str(R.string.vanity_waiting_offline))
        internet(false)
        tap(str(R.string.vanity_continue))
        tap(str(R.string.vanity_start))
        type(0, "A")
        tap(str(R.string.vanity_next_add_entropy))
        // This phone has no motion sensors: the ceremony asks for touch alone.
        waitFor(str(R.string.vanity_touch_title))
        val pad = compose.onAllNodes(hasText(str(R.string.vanity_draw_here)))[0].performScrollTo()
        until(str(R.string.vanity_generate), 20_000) {
            val more = has(str(R.string.vanity_keep_scribbling))
            if (more) pad.performTouchInput { swipe(topLeft, topLeft + Offset(200f, 120f), 1_000) }
            !more
        }
        tap(str(R.string.vanity_generate))
        waitFor(str(R.string.vanity_found_it), 60_000)
        tap(str(R.string.vanity_save_as_wallet))
        waitFor(str(R.string.vanity_saved_wallet))
        val w = WalletStore.wallets.value.single()
        assertTrue(w.address, w.address.startsWith("1A"))
        assertTrue(has(w.address))
        val (priv, compressed) = VanityCrypto.decodeWif(WalletStore.wif(ctx, w.id)!!)!!
        assertTrue(compressed)
        assertEquals(w.address, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(priv)!!))
    }

    /** Row 20: Collaborative Send switched on in settings; a chat peer's request is paid with his coin and ours. */
    @Test
    fun payJoinSendFromAChatRequest() {
        val (_, aNode) = PayJoinPeer.funded(ctx, "alice", 50_000)
        val aliceCoin = aNode.unspentOutputs().single().key
        val bob = PayJoinPeer(ctx)
        val (bobWallet, bNode) = PayJoinPeer.funded(ctx, "bob", 30_000)
        bob.say(ChainTags.requestWrite(ChainTags.OWN, bobWallet.address, 20_000))
        launch()
        tap(str(R.string.settings_title))
        tap(str(R.string.shaset_pg_wallet))
        tap("Collaborative Send (beta)")
        assertTrue(PayJoinFeature.enabled)
        repeat(2) { app.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        compose.onNodeWithContentDescription(str(R.string.nav_chat), useUnmergedTree = true).performClick()
        compose.onNode(hasContentDescription(str(R.string.chatx_dms), substring = true), useUnmergedTree = true).performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("peer:${bob.pubkey}")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("peer:${bob.pubkey}")).performClick()
        waitFor(str(R.string.dm_payment_request))
        compose.onNodeWithContentDescription(str(R.string.dm_pay), useUnmergedTree = true).performClick()
        tap("50,000 sats")
        press(str(R.string.pj_send_together))
        waitFor(str(R.string.vault_confirm_title))
        type(-1, PW)
        press(str(R.string.vault_confirm_button))
        until("the send") { PayJoinCoordinator.sessions.value.values.any { it.outbound } }

        // Bob consents with his coin, signs the joint transaction and broadcasts it.
        val sid = bob.fromApp("req").also { assertEquals("20000", it["amt"]) }["id"]!!
        val coin = PayJoinTx.ReceiverCoin(bNode.unspentOutputs().single().key)
        bob.toApp("accept", "id" to sid, "addr" to bobWallet.address, "coin" to coin.key,
            "tx" to runBlocking { PayJoinTx.coinTx(ctx, bobWallet.id, coin)!! })
        // The app takes the consent and builds the joint transaction (the wait lets the main thread run).
        until("the joint transaction") { PayJoinCoordinator.sessions.value[sid]!!.let { it.original != null || it.state.isTerminal } }
        assertEquals(PayJoinState.Original, PayJoinCoordinator.sessions.value[sid]!!.state)
        val txid = runBlocking {
            val joint = PayJoinTx.countersign(ctx, bobWallet.id, bob.fromApp("psbt")["psbt"]!!, coin, bobWallet.address, 20_000)!!
            PayJoinTx.broadcast(ctx, bobWallet.id, joint).also { bob.toApp("done", "id" to sid, "tx" to RawTx.hex(joint.serialize())) }
        }
        waitFor(str(R.string.pj_status_sent, txid))
        val tx = ChainStandIn.inMempool(txid)!!
        assertEquals(setOf(aliceCoin, coin.key), spends(tx))
        assertEquals(50_000L, paid(tx, bobWallet.address))
    }

    /** Row 53: a key screen keeps the window out of captures while shown; its copied key leaves the clipboard. */
    @Test
    fun keyScreenIsSecureAndItsCopiedKeyIsCleared() {
        launch()
        assertFalse(secureWindow())
        tap(str(R.string.home_paynym))
        tap(str(R.string.pnym_id_title))
        assertTrue(secureWindow())
        // The key shows only past the vault: a wrong password, then a cancel, reveal nothing.
        tap(str(R.string.pnym_id_reveal))
        type(-1, "wrong")
        press(str(R.string.vault_confirm_button))
        waitFor(str(R.string.vault_err_wrong_password))
        press(str(R.string.wallet_cancel))
        assertFalse(has(str(R.string.pnym_id_copy)))
        tap(str(R.string.pnym_id_reveal))
        type(-1, PW)
        press(str(R.string.vault_confirm_button))
        tap(str(R.string.pnym_id_copy))
        val cm = ctx.getSystemService(ClipboardManager::class.java)!!
        assertEquals(PaymentCode.myIdentityKey(ctx), cm.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(cm.primaryClipDescription!!.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SENSITIVE_CLIP_TTL_MS))
        assertFalse(cm.hasPrimaryClip())
        // A restore cancelled at the vault leaves the identity as it was.
        val mine = PaymentCode.myCode(ctx)
        tap(str(R.string.pnym_id_restore))
        type(-1, PaymentCode.identityKeyOf(PaymentCode.fromSeed(ByteArray(32) { 7 })))
        tap(str(R.string.pnym_id_check))
        tap(str(R.string.pnym_id_confirm_restore))
        waitFor(str(R.string.vault_confirm_title))
        press(str(R.string.wallet_cancel))
        assertFalse(has(str(R.string.vault_confirm_title)))
        assertEquals(mine, PaymentCode.myCode(ctx))
        assertFalse(has(str(R.string.pnym_id_restored)))
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertFalse(secureWindow())
    }
}
