// JOBS.md rows 12–17: air-gap signing, ricochet sweep, paper backup, vault, spend/secret confirmation and key reveal,
// each from the app's start as a user reaches it from the wallet tab.
package com.dalvitor.pyblock.ui.screens

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.RicochetHistory
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import com.dalvitor.pyblock.ui.screens.wallet.BackupExport
import com.dalvitor.pyblock.startStandIns
import fr.acinq.bitcoin.OutPoint
import fr.acinq.bitcoin.PrivateKey
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.Script
import fr.acinq.bitcoin.Transaction
import fr.acinq.bitcoin.TxIn
import fr.acinq.bitcoin.TxOut
import fr.acinq.bitcoin.psbt.Psbt
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pelrador.Descriptor
import org.pelrador.KeychainKind
import org.pelrador.Network
import org.pelrador.NetworkKind
import org.pelrador.Persister
import org.pelrador.Wallet
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WalletToolsTest {
    /**
     * The rule starts no activity itself, so a test can set up wallets, the vault and the chain
     * before launch opens the app.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The vault password the tests enable; approve types it unless given another, as the
     * wrong-password checks do with "wrong horse".
     */
    private val pw = "correct horse"
    /**
     * Set by launch and closed in close; it stays null for a test that fails before launching.
     */
    private var app: ActivityScenario<MainActivity>? = null

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            startStandIns()
            ChainStandIn.start()
        }
    }

    /** A phone with a screen lock, no wallets and no vault password; each test sets the password it needs. */
    @Before
    fun phone() {
        // Clears wallets, the vault password and the view model factory, so each test sets up
        // exactly the vault state it needs.
        resetWallets(ctx)
        // A screen lock is the default; the signing test turns it off to see signing refused.
        secureDevice(true)
    }

    @After
    fun close() {
        // No prompt or export of this test stays pending for the next, and its app is gone before the rule ends.
        BackupExport.request.value?.let(BackupExport::finish)
        VaultConfirm.request.value?.let { VaultConfirm.answer(it, false) }
        // Wallet syncing is stopped before the activity closes and before the wallets it works on
        // are removed.
        WalletSyncManager.stopAll()
        app?.close()
        WalletStore.wallets.value.forEach { WalletStore.remove(ctx, it.id) }
        // Clears the payment code cached on the PaymentCode object during this test, so the next
        // test's fresh wallets don't meet it.
        com.dalvitor.pyblock.data.crypto.PaymentCode::class.java.getDeclaredField("cachedCode")
            .apply { isAccessible = true }.set(com.dalvitor.pyblock.data.crypto.PaymentCode, null)
    }

    /** Starts the app; its first screen is the wallet tab. */
    private fun launch() { app = launchApp(compose) }

    private fun str(id: Int, vararg a: Any) = ctx.getString(id, *a)
    /**
     * Unlike the wallet tab test's helper, this matches a node's whole text rather than a
     * substring, and waitUntil throws if none appears within ms.
     */
    private fun waitFor(text: String, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The scroll attempt's failure is ignored, since a node outside a scrollable container can't
     * be scrolled to but can still be clicked.
     */
    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    /**
     * With inDialog only fields inside a dialog are counted, so a vault prompt's password field is
     * index 0 even while the screen behind it has text fields of its own.
     */
    private fun field(i: Int = 0, inDialog: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodes(if (inDialog) hasSetTextAction() and hasAnyAncestor(isDialog()) else hasSetTextAction())[i]
    /**
     * The field is cleared first, so typing again replaces the earlier text instead of appending
     * to it.
     */
    private fun type(text: String, i: Int = 0, inDialog: Boolean = false) =
        field(i, inDialog).apply { performTextClearance() }.performTextInput(text)
    /**
     * A wrong password leaves the dialog open with its error, which the screen lock test relies on
     * before cancelling.
     */
    private fun approve(password: String = pw) {
        waitFor(str(R.string.vault_confirm_button))
        type(password, inDialog = true)
        tap(str(R.string.vault_confirm_button))
    }
    private fun secureDevice(on: Boolean) = shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)
    /**
     * Replaces the capabilities of every network the shadow ConnectivityManager knows with a fresh
     * set that has NET_CAPABILITY_INTERNET only when on is true, so the app sees either online or
     * offline.
     */
    private fun internet(on: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        cm.allNetworks.forEach { n ->
            shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also {
                if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
        }
    }

    /**
     * Returns the WIF with the wallet, so tests can find the key in a backup PDF, compare it after
     * unlock or look for it when revealed.
     */
    private fun newWallet(label: String): Pair<VanityWallet, String> {
        val key = VanityCrypto.hardenedRandom32(ByteArray(0))
        val wif = VanityCrypto.wifCompressed(key)
        val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        check(WalletStore.add(ctx, w, wif))
        return w to wif
    }

    /** Row 12: an unsigned PSBT spending a wallet's coin is signed in the air-gap hub; the signed one, broadcast, is in the mempool. */
    @Test
    fun airGapPsbtIsSignedAndBroadcast() {
        val (w, _) = newWallet("cold")
        val funding = ChainStandIn.inMempool(ChainStandIn.fund(w.address, 50_000))!!
        // The output paying exactly 50,000 is looked up rather than assumed to be first, since the
        // funding transaction's output order isn't fixed here.
        val vout = funding.txOut.indexOfFirst { it.amount.sat == 50_000L }
        // The payee script is P2WPKH of a fixed key that no wallet here holds, so the signed
        // transaction pays away from the wallet.
        val payee = Script.write(Script.pay2wpkh(PrivateKey(ByteArray(32) { 7 }).publicKey()))
        // Sequence 0xFFFFFFFD signals replaceability; the one 49,000 output leaves 1,000 sats of
        // the 50,000 coin as fee.
        val unsigned = Transaction(2, listOf(TxIn(OutPoint(funding, vout.toLong()), ByteArray(0), 0xFFFFFFFDL)),
            listOf(TxOut(Satoshi(49_000), payee)), 0)
        // updateNonWitnessInput attaches the whole funding transaction, so the signer can check
        // the coin's value against it; right!! fails the test if the update is refused.
        signInTheHub(Psbt(unsigned).updateNonWitnessInput(funding, vout).right!!)
        tap(str(R.string.ag_copy_signed))
        // Closes the signed view so the hub's broadcast entry can be reached.
        tap("✕")
        tap(str(R.string.ag_hub_broadcast))
        tap(str(R.string.ag_paste_signed))
        tap(str(R.string.ag_broadcast))
        approve()
        waitFor(str(R.string.ag_sent_to_network))
        val tx = ChainStandIn.inMempool(ChainStandIn.broadcasts.last())!!
        waitFor(tx.txid.toString())
        // The broadcast must spend exactly the given coin and pay exactly the given script, so the
        // hub changed neither while signing.
        assertEquals(OutPoint(funding, vout.toLong()), tx.txIn.single().outPoint)
        assertEquals(payee.toList(), tx.txOut.single().publicKeyScript.toByteArray().toList())
    }

    /** Row 12: a PSBT claiming for the wallet's coin a value that no previous transaction shows is refused before signing. */
    @Test
    fun airGapPsbtClaimingAnotherInputValueIsRefused() {
        val (w, _) = newWallet("cold")
        val funding = ChainStandIn.inMempool(ChainStandIn.fund(w.address, 50_000))!!
        val vout = funding.txOut.indexOfFirst { it.amount.sat == 50_000L }
        val coin = OutPoint(funding, vout.toLong())
        val unsigned = Transaction(2, listOf(TxIn(coin, ByteArray(0), 0xFFFFFFFDL)), listOf(TxOut(Satoshi(49_000), funding.txOut[vout].publicKeyScript)), 0)
        // Only a witness output claiming 5,000,000 sats is attached, with no previous transaction
        // to prove it, so the hub has nothing to check the value against.
        signInTheHub(Psbt(unsigned).updateWitnessInput(coin, TxOut(Satoshi(5_000_000), funding.txOut[vout].publicKeyScript)).right!!)
        waitFor(str(R.string.ag_err_unverified_inputs))
        // No copy button means no signed PSBT was produced.
        assertTrue(compose.onAllNodes(hasText(str(R.string.ag_copy_signed))).fetchSemanticsNodes().isEmpty())
    }

    /** With a vault password, starts the app and hands [psbt] to the air-gap hub's signer, approving the spend. */
    private fun signInTheHub(psbt: Psbt) {
        // The password is set before launch, so the app opens on the tab instead of asking for
        // one, as the vault test shows it otherwise does.
        WalletVault.enable(ctx, pw)
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.addr_airgap))
        tap(str(R.string.ag_hub_sign))
        // The hub takes the PSBT as Base64 of its serialized bytes.
        type(Base64.getEncoder().encodeToString(Psbt.write(psbt).toByteArray()))
        tap(str(R.string.ag_sign))
        approve()
    }

    /** Row 13: a ricochet whose second hop failed shows in the history; its stuck coins are swept home. */
    @Test
    fun stuckRicochetIsSweptFromTheHistory() {
        val (home, _) = newWallet("home")
        val hopWif = VanityCrypto.wifCompressed(VanityCrypto.hardenedRandom32(ByteArray(0)))
        // The hop address is the P2WPKH address of hopWif at external index 0, so the record's hop
        // key can spend the coin funded to it.
        val hop = Wallet.createSingle(Descriptor("wpkh($hopWif)", NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())
            .peekAddress(KeychainKind.EXTERNAL, 0u).address.toString()
        val origin = ChainStandIn.fund(hop, 100_000)
        val raw = PublicBroadcast.hex(Transaction.write(ChainStandIn.inMempool(origin)!!))
        // The record holds the home wallet, the 90,000 amount, the funding txid as the first hop,
        // the hop address, its key and the funding transaction's raw hex.
        val rec = RicochetRecord(UUID.randomUUID().toString(), home.id, home.address, 90_000, listOf(origin, "00".repeat(32)),
            listOf(hop), listOf(hopWif), listOf(raw))
        RicochetHistory.add(ctx, rec)
        // Marks hop index 1 failed with a node reject reason, so the history shows a stuck
        // ricochet whose coin still sits at the hop address.
        RicochetHistory.markFailed(ctx, rec.id, 1, "bad-txns-inputs-missingorspent")
        WalletVault.enable(ctx, pw)
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.ac_ricochet_history))
        // The history row is labelled by today's date in yyyy-MM-dd and the hop count.
        tap(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + " · " + str(R.string.ric_n_hops, 1))
        tap(str(R.string.ric_sweep_button))
        tap(str(R.string.ric_sweep_confirm))
        approve()
        waitFor(str(R.string.ric_swept_title))
        val swept = RicochetHistory.records.value.first { it.id == rec.id }
        assertEquals("swept", swept.status)
        // Swept means the record keeps a sweep txid and that transaction reached the mempool.
        assertNotNull(ChainStandIn.inMempool(swept.sweepTxid!!))
    }

    /** Row 14: the paper backup is made only offline, and the shared PDF opens with its password to the key. */
    @Test
    fun paperBackupIsMadeOfflineAndOpensWithItsPassword() {
        val (_, wif) = newWallet("paper")
        WalletVault.enable(ctx, pw)
        // Online first, so the backup gate must refuse to create the PDF.
        internet(true)
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.addr_export_paper_backup))
        approve()
        waitFor(str(R.string.backup_gate_online))
        type("paper pass 1", 0, inDialog = true)
        type("paper pass 1", 1, inDialog = true)
        tap(str(R.string.backup_gate_create))
        val started = shadowOf(ctx as Application)
        // No activity started means no share chooser was opened while online.
        assertNull(started.nextStartedActivity)
        internet(false)
        // The gate follows connectivity, turning to its offline message once the internet
        // capability is gone.
        waitFor(str(R.string.backup_gate_offline_ok))
        tap(str(R.string.backup_gate_create))
        waitFor(str(R.string.backup_gate_encrypted_note))
        var chooser: Intent? = null
        compose.waitUntil(10_000) { chooser = started.nextStartedActivity; chooser != null }
        // The chooser wraps the share intent in EXTRA_INTENT; the shared stream URI's last path
        // segment names the file found under the cache directory.
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val name = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment
        val pdf = ctx.cacheDir.walk().first { it.name == name }.readBytes()
        // PDFBox opens the PDF only with the backup password, and its text must hold the wallet's
        // WIF.
        Loader.loadPDF(pdf, "paper pass 1").use { assertTrue(PDFTextStripper().getText(it).contains(wif)) }
    }

    /** Row 15: the wallet asks for a vault password, locks from address control and unlocks only with it. */
    @Test
    fun vaultPasswordIsSetLockedAndUnlocked() {
        val (w, wif) = newWallet("vaulted")
        launch()
        // No vault password is set, so the app asks for one on launch; fields 0 and 1 are the
        // password and its repeat.
        waitFor(str(R.string.vault_protect_title))
        type(pw, 0)
        type(pw, 1)
        tap(str(R.string.vault_btn_enable))
        tap(str(R.string.addr_address_control))
        tap(str(R.string.wallet_ac_lock_now))
        waitFor(str(R.string.vault_locked_title))
        // While locked the store yields no key, and a wrong password keeps it that way.
        assertNull(WalletStore.wif(ctx, w.id))
        type("wrong horse")
        tap(str(R.string.vault_btn_unlock))
        waitFor(str(R.string.vault_err_wrong_password))
        assertNull(WalletStore.wif(ctx, w.id))
        type(pw)
        tap(str(R.string.vault_btn_unlock))
        waitFor(str(R.string.addr_address_control))
        // Unlocking gives back exactly the WIF the wallet was stored with.
        assertEquals(wif, WalletStore.wif(ctx, w.id))
    }

    /** Row 16: without a screen lock signing is refused; with one, a wrong vault password or a cancel signs nothing. */
    @Test
    fun signingNeedsAScreenLockAndTheVaultPassword() {
        newWallet("guarded")
        WalletVault.enable(ctx, pw)
        // The screen lock is off before launch, so the first sign tap meets the screen lock
        // refusal, which spend_lock_ok dismisses.
        secureDevice(false)
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.addr_airgap))
        tap(str(R.string.ag_hub_sign))
        type("not a psbt")
        tap(str(R.string.ag_sign))
        tap(str(R.string.spend_lock_ok))
        secureDevice(true)
        tap(str(R.string.ag_sign))
        approve("wrong horse")
        waitFor(str(R.string.vault_err_wrong_password))
        tap(str(R.string.wallet_cancel))
        // No PSBT error shows that neither the wrong password nor the cancel let the request reach
        // the signer.
        assertTrue(compose.onAllNodes(hasText(str(R.string.ag_err_psbt))).fetchSemanticsNodes().isEmpty())
        // Approved, the signer is reached (and refuses what is not a PSBT).
        tap(str(R.string.ag_sign))
        approve()
        waitFor(str(R.string.ag_err_psbt))
    }

    /** Row 17: a wallet's private key shows in its detail after the vault password. */
    @Test
    fun privateKeyIsRevealedAfterTheVaultPassword() {
        val (_, wif) = newWallet("reveal me")
        WalletVault.enable(ctx, pw)
        launch()
        tap(str(R.string.addr_address_control))
        // The wallet's row is matched by its label in capitals, as the list shows it.
        tap("REVEAL ME")
        tap(str(R.string.wallet_detail_reveal_key))
        approve()
        // The revealed key must be the exact WIF the wallet was stored with.
        waitFor(wif)
    }
}
