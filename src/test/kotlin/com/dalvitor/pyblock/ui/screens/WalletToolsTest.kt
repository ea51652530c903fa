// JOBS.md rows 13–17: ricochet sweep, paper backup, vault, spend/secret confirmation and key reveal, each from the wallet
// tab as a user reaches it.
package com.dalvitor.pyblock.ui.screens

import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.store.SecurePrefs
import com.dalvitor.pyblock.data.wallet.PublicBroadcast
import com.dalvitor.pyblock.data.wallet.RicochetHistory
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.screens.vanity.VanityAddressScreen
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirmHost
import com.dalvitor.pyblock.ui.screens.vault.VaultGate
import com.dalvitor.pyblock.ui.screens.wallet.BackupExport
import com.dalvitor.pyblock.ui.screens.wallet.BackupExportHost
import com.dalvitor.pyblock.ui.screens.wallet.WalletScreen
import com.dalvitor.pyblock.ui.theme.PyBlockTheme
import java.text.SimpleDateFormat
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
    @get:Rule val compose = createAndroidComposeRule<androidx.activity.ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val pw = "correct horse"

    @Before
    fun stores() {
        KeystoreStandIn.install()
        WalletVault.lock()
        WalletVault.init(ctx)
        WalletStore.ensureLoaded(ctx)
        WalletStore.wallets.value.forEach { WalletStore.remove(ctx, it.id) }
        // As the app's start injects them.
        VaultConfirm.deviceSecure = { ctx.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true }
        VaultConfirm.hasWallets = { WalletStore.wallets.value.isNotEmpty() }
    }

    @After
    fun noVault() {
        // No prompt or export of this test stays pending for the next.
        BackupExport.request.value?.let(BackupExport::finish)
        VaultConfirm.request.value?.let { VaultConfirm.answer(it, false) }
        WalletSyncManager.stopAll()
        WalletVault.lock()
        SecurePrefs.open(ctx, "wallet_vault", "wallet_vault_plain").edit().clear().commit()
        WalletVault.init(ctx)
        com.dalvitor.pyblock.data.crypto.PaymentCode::class.java.getDeclaredField("cachedCode")
            .apply { isAccessible = true }.set(com.dalvitor.pyblock.data.crypto.PaymentCode, null)
    }

    /** The wallet tab as the app's root draws it, with the vault and backup hosts above it. */
    private fun launch() = compose.setContent {
        var vanity by remember { mutableStateOf(false) }
        PyBlockTheme {
            Box {
                if (vanity) VanityAddressScreen { vanity = false } else VaultGate { WalletScreen({ vanity = true }) }
                BackupExportHost()
                VaultConfirmHost()
            }
        }
    }

    private fun str(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private fun waitFor(text: String, ms: Long = 30_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    private fun field(i: Int = 0, inDialog: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodes(if (inDialog) hasSetTextAction() and hasAnyAncestor(isDialog()) else hasSetTextAction())[i]
    private fun type(text: String, i: Int = 0, inDialog: Boolean = false) =
        field(i, inDialog).apply { performTextClearance() }.performTextInput(text)
    private fun clip() = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    private fun approve(password: String = pw) {
        waitFor(str(R.string.vault_confirm_button))
        type(password, inDialog = true)
        tap(str(R.string.vault_confirm_button))
    }
    private fun secureDevice(on: Boolean) = shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)
    private fun internet(on: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        cm.allNetworks.forEach { n ->
            shadowOf(cm).setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance().also {
                if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
        }
    }

    private fun newWallet(label: String, sats: Long = 0): Pair<VanityWallet, String> {
        val key = VanityCrypto.hardenedRandom32(ByteArray(0))
        val wif = VanityCrypto.wifCompressed(key)
        val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        check(WalletStore.add(ctx, w, wif))
        if (sats > 0) { ChainStandIn.start(); ChainStandIn.fund(w.address, sats); ChainStandIn.mine() }
        return w to wif
    }

    /** Row 13: a ricochet whose second hop failed shows in the history; its stuck coins are swept home. */
    @Test
    fun stuckRicochetIsSweptFromTheHistory() {
        ChainStandIn.start()
        val (home, _) = newWallet("home")
        val hopWif = VanityCrypto.wifCompressed(VanityCrypto.hardenedRandom32(ByteArray(0)))
        val hop = Wallet.createSingle(Descriptor("wpkh($hopWif)", NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())
            .peekAddress(KeychainKind.EXTERNAL, 0u).address.toString()
        val origin = ChainStandIn.fund(hop, 100_000)
        val raw = PublicBroadcast.hex(fr.acinq.bitcoin.Transaction.write(ChainStandIn.inMempool(origin)!!))
        val rec = RicochetRecord(UUID.randomUUID().toString(), home.id, home.address, 90_000, listOf(origin, "00".repeat(32)),
            listOf(hop), listOf(hopWif), listOf(raw))
        RicochetHistory.add(ctx, rec)
        RicochetHistory.markFailed(ctx, rec.id, 1, "bad-txns-inputs-missingorspent")
        WalletVault.enable(ctx, pw)
        secureDevice(true)
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.ac_ricochet_history))
        tap(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + " · " + str(R.string.ric_n_hops, 1))
        tap(str(R.string.ric_sweep_button))
        tap(str(R.string.ric_sweep_confirm))
        approve()
        waitFor(str(R.string.ric_swept_title))
        val swept = RicochetHistory.records.value.first { it.id == rec.id }
        assertEquals("swept", swept.status)
        assertNotNull(ChainStandIn.inMempool(swept.sweepTxid!!))
    }

    /** Row 14: the paper backup is made only offline, and the shared PDF opens with its password to the key. */
    @Test
    fun paperBackupIsMadeOfflineAndOpensWithItsPassword() {
        val (_, wif) = newWallet("paper")
        WalletVault.enable(ctx, pw)
        internet(true)
        launch()
        tap(str(R.string.addr_address_control))
        tap(str(R.string.addr_export_paper_backup))
        approve()
        waitFor(str(R.string.backup_gate_online))
        type("paper pass 1", 0, inDialog = true)
        type("paper pass 1", 1, inDialog = true)
        tap(str(R.string.backup_gate_create))
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        internet(false)
        waitFor(str(R.string.backup_gate_offline_ok))
        tap(str(R.string.backup_gate_create))
        waitFor(str(R.string.backup_gate_encrypted_note))
        val share = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val name = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment
        val pdf = ctx.cacheDir.walk().first { it.name == name }.readBytes()
        Loader.loadPDF(pdf, "paper pass 1").use { assertTrue(PDFTextStripper().getText(it).contains(wif)) }
    }

    /** Row 15: the wallet asks for a vault password, locks from address control and unlocks only with it. */
    @Test
    fun vaultPasswordIsSetLockedAndUnlocked() {
        val (w, wif) = newWallet("vaulted")
        launch()
        waitFor(str(R.string.vault_protect_title))
        type(pw, 0)
        type(pw, 1)
        tap(str(R.string.vault_btn_enable))
        tap(str(R.string.addr_address_control))
        tap(str(R.string.wallet_ac_lock_now))
        waitFor(str(R.string.vault_locked_title))
        assertNull(WalletStore.wif(ctx, w.id))
        type("wrong horse")
        tap(str(R.string.vault_btn_unlock))
        waitFor(str(R.string.vault_err_wrong_password))
        assertNull(WalletStore.wif(ctx, w.id))
        type(pw)
        tap(str(R.string.vault_btn_unlock))
        waitFor(str(R.string.addr_address_control))
        assertEquals(wif, WalletStore.wif(ctx, w.id))
    }

    /** Row 16: without a screen lock signing is refused; with one, a wrong vault password or a cancel signs nothing. */
    @Test
    fun signingNeedsAScreenLockAndTheVaultPassword() {
        newWallet("guarded")
        WalletVault.enable(ctx, pw)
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
        tap("REVEAL ME")
        tap(str(R.string.wallet_detail_reveal_key))
        approve()
        waitFor(wif)
    }
}
