// JOBS.md rows 2–11: the wallet tab's jobs, as a user reaches them from the tab.
package com.dalvitor.pyblock.ui.screens

import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.data.crypto.AddressCheck
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.store.HideAmounts
import com.dalvitor.pyblock.data.store.SecurePrefs
import com.dalvitor.pyblock.data.wallet.FeeEstimates
import com.dalvitor.pyblock.data.wallet.SendMath
import com.dalvitor.pyblock.data.wallet.SendStatusStore
import com.dalvitor.pyblock.data.wallet.SentStore
import com.dalvitor.pyblock.data.wallet.StuckSendPolicy
import com.dalvitor.pyblock.data.wallet.TxLabelStore
import com.dalvitor.pyblock.data.wallet.UtxoMetaStore
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.startStandIns
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    companion object {
        private const val PW = "correct horse"

        @BeforeClass @JvmStatic
        fun standIns() {
            startStandIns()
            ChainStandIn.start()
        }
    }

    /** A fresh phone with a screen lock and a vault password set (so the tab shows without the mandatory setup). */
    @Before
    fun phone() {
        resetWallets(ctx)
        check(WalletVault.enable(ctx, PW))
        val km = ctx.getSystemService(KeyguardManager::class.java)!!
        shadowOf(km).setIsDeviceSecure(true)
    }

    private var app: ActivityScenario<MainActivity>? = null

    /** Starts the app; its first screen is the wallet tab. */
    private fun launch() { app = launchApp(compose) }

    /** Closes the app and stops the wallets' nodes, so nothing of this test runs on into the next. */
    @After
    fun close() {
        // A toast lasts 3 s by the main thread's clock, which stands still under the test: its time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        app?.close()
        WalletStore.wallets.value.forEach { WalletStore.remove(ctx, it.id) }
    }

    private fun str(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, ms: Long = 30_000) = compose.waitUntil(ms) { has(text) }
    private fun tap(text: String, i: Int = 0) = click(compose.onAllNodes(hasText(text))[i])
    private fun click(n: SemanticsNodeInteraction) {
        runCatching { n.performScrollTo() }
        n.performClick()
        compose.waitForIdle()
    }
    /** Types into the [i]th text field (counted from the end when negative). */
    private fun type(i: Int, text: String, clear: Boolean = false) {
        val all = compose.onAllNodes(hasSetTextAction())
        val n = all[if (i < 0) all.fetchSemanticsNodes().size + i else i]
        if (clear) n.performTextClearance()
        n.performTextInput(text)
        compose.waitForIdle()
    }

    private fun newWallet(label: String): VanityWallet {
        val key = VanityCrypto.hardenedRandom32(ByteArray(0))
        val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        check(WalletStore.add(ctx, w, VanityCrypto.wifCompressed(key)))
        return w
    }
    private fun elsewhere() = VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(VanityCrypto.hardenedRandom32(ByteArray(0)))!!)

    /**
     * A wallet holding coins of [sats] each, confirmed (in a block whose mined coin it also gets, with [coinbase]); the
     * tab is open once its node has synced them.
     */
    private fun funded(vararg sats: Long, coinbase: Boolean = false): Pair<VanityWallet, List<String>> {
        val w = newWallet("spender")
        val txids = sats.map { ChainStandIn.fund(w.address, it) }
        ChainStandIn.mine(to = if (coinbase) w.address else null)
        launch()
        waitFor(str(R.string.addr_synced_tip, "${ChainStandIn.tipHeight}"), 90_000)
        waitFor("%,d".format(sats.sum()))
        return w to txids
    }

    /**
     * The wizard from its first step: recipient, amount, fee, review, confirm, vault password. Returns the txid.
     * Given what the coins [have], an amount 100 under it is first refused, as its fee tips it over: the shortfall
     * named is the plan's estimated fee less those 100.
     */
    private fun sendThroughWizard(to: String, sats: Long, have: Long? = null): String {
        val before = ChainStandIn.broadcasts.size
        type(-1, to)
        tap(str(R.string.wiz_next))
        have?.let {
            type(-2, "${it - 100}")
            compose.waitUntil(30_000) { FeeEstimates.presets.value != null }
            // No plan funds it: the fee is the plan's estimate at the default rate.
            val fee = SendMath.estFeeForPlan(SendMath.Plan.None, emptyList(), it - 100, false, FeeEstimates.presets.value!!.normal)
            waitFor(str(R.string.wiz_overspend, "%,d".format(fee - 100)))
        }
        type(-2, "$sats", clear = have != null)
        tap(str(R.string.wiz_fee_economy))
        tap(str(R.string.wiz_next))
        waitFor(str(R.string.wiz_r_amount))
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText(str(R.string.wiz_confirm_send)) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() &&
                !has(str(R.string.wiz_building))
        }
        tap(str(R.string.wiz_confirm_send))
        waitFor(str(R.string.vault_confirm_title))
        type(-1, PW)
        tap(str(R.string.vault_confirm_button))
        compose.waitUntil(60_000) { ChainStandIn.broadcasts.size > before && has(str(R.string.wiz_sent)) }
        return ChainStandIn.broadcasts.last()
    }

    /** Row 2: a new random key from address control becomes a wallet whose stored key gives its address. */
    @Test
    fun createWallet() {
        launch()
        tap(str(R.string.home_or_import))
        tap(str(R.string.wallet_ac_new))
        val w = WalletStore.wallets.value.single()
        waitFor(str(R.string.wallet_ac_new_done, w.address))
        val (key, compressed) = VanityCrypto.decodeWif(WalletStore.wif(ctx, w.id)!!)!!
        assertTrue(compressed)
        assertEquals(w.address, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        assertEquals("address 1", w.label)
    }

    /** Row 3: a WIF with a bad checksum is refused; the good one is imported with its address. */
    @Test
    fun importWif() {
        launch()
        tap(str(R.string.home_or_import))
        tap(str(R.string.addr_import_from_key))
        type(0, "5HpHagT65TZzG1PH3CSu63k8DbpvD8s5ip4nEB3kEsreAnchuDg")
        tap(str(R.string.wallet_import_confirm))
        waitFor(str(R.string.wallet_import_invalid))
        assertTrue(WalletStore.wallets.value.isEmpty())
        type(0, "5HpHagT65TZzG1PH3CSu63k8DbpvD8s5ip4nEB3kEsreAnchuDf", clear = true)
        tap(str(R.string.wallet_import_confirm))
        waitFor(str(R.string.wallet_import_done_ok))
        waitFor("1EHNa6Q4Jz2uvNExL497mE43ikXhwF6kZm")
        assertEquals("1EHNa6Q4Jz2uvNExL497mE43ikXhwF6kZm", WalletStore.wallets.value.single().address)
        // Leaving the done view offers the paper backup of the new wallet.
        tap(str(R.string.wallet_import_done_button))
        waitFor(str(R.string.backup_nudge_title))
    }

    /** Row 4 and 9: home shows the synced balance and the receipt; its detail shows the txid and keeps a note. */
    @Test
    fun homeBalanceAndHistory() {
        val (_, txids) = funded(50_000)
        waitFor(str(R.string.activity_detail_received))
        tap(str(R.string.activity_detail_received))
        waitFor(txids[0])
        type(-1, "rent")
        assertEquals("rent", TxLabelStore.get(txids[0]))
        // Hidden amounts are hidden in the detail too.
        HideAmounts.toggle(ctx)
        try { compose.waitUntil(5_000) { !has("50,000") } } finally { HideAmounts.toggle(ctx) }
        // Its block, as the backend finds it by the txid.
        tap(str(R.string.activity_detail_explorer))
        waitFor(str(R.string.cbdetail_block, "%,d".format(ChainStandIn.confirmedHeight(txids[0]))))
    }

    /** Row 4: a payment in a block below the newest one of the node's batch is synced. */
    @Test
    fun paymentBelowTheNewestBlockIsSynced() {
        val w = newWallet("saver")
        ChainStandIn.fund(w.address, 40_000)
        ChainStandIn.mine(2)
        launch()
        waitFor(str(R.string.addr_synced_tip, "${ChainStandIn.tipHeight}"), 90_000)
        waitFor("40,000")
    }

    /** Row 4: a payment still in the mempool shows on home as a pending receipt. */
    @Test
    fun unconfirmedPaymentShowsOnHome() {
        val w = newWallet("waiting")
        ChainStandIn.fund(w.address, 15_000)
        launch()
        waitFor("+15,000 sats")
    }

    /** Row 5: receive shows the wallet's address and copies it. */
    @Test
    fun receive() {
        val w = newWallet("savings")
        launch()
        tap(str(R.string.addr_receive))
        waitFor(AddressCheck.grouped(w.address))
        tap(str(R.string.wallet_receivepane_copy_address))
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(w.address, clip.getItemAt(0).text.toString())
    }

    /** Row 6: a send through the wizard reaches the network paying the address the amount typed, and is seen confirmed. */
    @Test
    fun sendThroughTheWizard() {
        funded(50_000)
        val payee = elsewhere()
        tap(str(R.string.addr_send))
        val txid = sendThroughWizard(payee, 20_000, have = 50_000)
        val tx = ChainStandIn.inMempool(txid)!!
        assertTrue(tx.txOut.any { it.amount.sat == 20_000L })
        assertEquals(payee, SentStore.records.value[txid]!!.recipient)
        // Once a block takes it, the wallet's activity shows the payment confirmed.
        ChainStandIn.mine()
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText(payee.take(8), substring = true) and hasText(str(R.string.activity_confs, 1)))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Row 4: a payment arriving at a synced wallet shows its toast. */
    @Test
    fun arrivingPaymentShowsItsToast() {
        val (w, _) = funded(50_000)
        ChainStandIn.fund(w.address, 12_345)
        ChainStandIn.mine()
        waitFor(str(R.string.event_received, "12,345"))
    }

    /** Rows 4 and 9: a send no explorer has known for the grace time shows as not sent; RETRY sends it again. */
    @Test
    fun unrecognisedSendIsShownNotSentAndRetried() {
        funded(50_000)
        tap(str(R.string.addr_send))
        val txid = sendThroughWizard(elsewhere(), 20_000)
        // The network forgot it half an hour ago; the node's status check runs as the app starts again (and is
        // unlocked).
        ChainStandIn.drop(txid)
        SendStatusStore.setUnknownSince(ctx, txid, System.currentTimeMillis() - StuckSendPolicy.UNKNOWN_GRACE_MS)
        app?.close()
        launch()
        type(0, PW)
        tap(str(R.string.vault_btn_unlock))
        waitFor(str(R.string.pending_retry), 60_000)
        assertNotNull(SendStatusStore.failure(ctx, txid))
        tap(str(R.string.pending_retry))
        compose.waitUntil(30_000) { ChainStandIn.inMempool(txid) != null && !has(str(R.string.pending_retry)) }
        assertNull(SendStatusStore.failure(ctx, txid))
    }

    /** Row 7: paying a PayNym first sends the notification transaction to its notification address, then pays. */
    @Test
    fun payPaynym() {
        funded(30_000, 30_000)
        val peer = PaymentCode.encode(PaymentCode.fromSeed(ByteArray(32) { 9 }))
        tap(str(R.string.addr_send))
        val before = ChainStandIn.broadcasts.size
        val txid = sendThroughWizard(peer, 10_000)
        val notification = ChainStandIn.broadcasts[before]
        assertTrue(notification != txid)
        assertTrue(PaymentCode.hasNotified(ctx, peer))
        assertNotNull(ChainStandIn.inMempool(notification))
        assertTrue(ChainStandIn.inMempool(txid)!!.txOut.any { it.amount.sat == 10_000L })
    }

    /** Row 8: a frozen coin is left out; the selected coin alone is spent. */
    @Test
    fun coinControl() {
        val (_, txids) = funded(30_000, 20_000)
        tap(str(R.string.addr_coins))
        waitFor(str(R.string.coins_value_sats, "30,000"))
        click(compose.onAllNodes(hasText(str(R.string.coins_freeze)) and
            hasAnyAncestor(hasText(str(R.string.coins_value_sats, "30,000"), substring = true)))[0])
        waitFor(str(R.string.coins_frozen_badge))
        assertEquals(30_000L, UtxoMetaStore.frozenSats(ctx))
        val noText = SemanticsMatcher("no text") { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.isEmpty() }
        click(compose.onAllNodes(hasClickAction() and noText and
            hasAnyAncestor(hasText(str(R.string.coins_value_sats, "20,000"), substring = true)))[0])
        tap(str(R.string.coins_send_selected, 1))
        val txid = sendThroughWizard(elsewhere(), 10_000)
        assertEquals(listOf(txids[1]), ChainStandIn.inMempool(txid)!!.txIn.map { it.outPoint.txid.toString() })
    }

    /** Rows 4, 8: a mined coin under 100 confirmations isn't available now, and is left out of a send, though it is the larger coin. */
    @Test
    fun immatureCoinbaseIsLeftOut() {
        val (_, txids) = funded(30_000, coinbase = true)
        // The balance holds the maturing coin too; what is available now is the other coin.
        waitFor(str(R.string.wallets_available_line, "30,000"))
        tap(str(R.string.addr_send))
        val txid = sendThroughWizard(elsewhere(), 10_000)
        assertEquals(listOf(txids[0]), ChainStandIn.inMempool(txid)!!.txIn.map { it.outPoint.txid.toString() })
    }

    /** Row 10: a contact added in the address book is stored under its name; a malformed value can't be saved. */
    @Test
    fun addressBookSavesAContact() {
        val w = newWallet("book")
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.addr_book))
        tap(str(R.string.ct_add))
        type(-2, "Alice")
        type(-1, "not an address")
        tap(str(R.string.sw_save))
        assertNull(Contacts.nameFor(ctx, "not an address"))
        type(-1, w.address, clear = true)
        tap(str(R.string.sw_save))
        assertEquals("Alice", Contacts.nameFor(ctx, w.address))
    }

    /** Row 11: a message signed with a wallet's key verifies against its address; a changed message doesn't. */
    @Test
    fun signedMessageVerifies() {
        newWallet("other")
        val w = newWallet("signer")
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.addr_sign_verify_message))
        tap("other")
        tap(str(R.string.msgsign_wallet_item, w.label, w.address.take(12)))
        type(0, "hello wallet")
        tap(str(R.string.msgsign_btn_sign), 1)
        tap(str(R.string.msgsign_btn_copy))
        val sig = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        tap(str(R.string.msgsign_tab_verify))
        type(0, w.address); type(1, "hello wallet"); type(2, sig)
        tap(str(R.string.msgsign_btn_verify), 1)
        waitFor(str(R.string.msgsign_result_valid))
        type(1, "!")
        tap(str(R.string.msgsign_btn_verify), 1)
        waitFor(str(R.string.msgsign_result_invalid))
    }
}

/** A phone with no wallets and no vault password, whose next activity makes its view models afresh. */
internal fun resetWallets(ctx: Context) {
    KeystoreStandIn.install()
    WalletStore.ensureLoaded(ctx)
    WalletStore.wallets.value.forEach { WalletStore.remove(ctx, it.id) }
    WalletVault.lock()
    SecurePrefs.open(ctx, "wallet_vault", "wallet_vault_plain").edit().clear().commit()
    WalletVault.init(ctx)
    // The app's view models are made by a factory the first test of the JVM bound to its application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
