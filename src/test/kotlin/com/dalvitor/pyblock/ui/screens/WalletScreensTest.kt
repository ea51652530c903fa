package com.dalvitor.pyblock.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.store.SecurePrefs
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.screens.vault.VaultGate
import com.dalvitor.pyblock.ui.theme.LocalSober
import com.dalvitor.pyblock.ui.theme.PyBlockTheme
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet tab's screens, drawn in Compose over the wallet engine. */
@RunWith(RobolectricTestRunner::class)
class WalletScreensTest {
    @get:Rule val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun stores() {
        KeystoreStandIn.install()
        // The vault object outlives a test class; each test starts from this class's fresh settings.
        WalletVault.lock()
        WalletVault.init(ctx)
        WalletStore.ensureLoaded(ctx)
    }

    /** Leaves no vault password and no cached PayNym code behind for the test classes that run after this one. */
    @After
    fun noVault() {
        WalletVault.lock()
        // The vault's settings store is cleared first, then init runs again, so the vault object
        // is rebuilt from the emptied settings rather than this test's password.
        SecurePrefs.open(ctx, "wallet_vault", "wallet_vault_plain").edit().clear().commit()
        WalletVault.init(ctx)
        // The receive screen reads (and makes) this class's PayNym code, which PaymentCode caches for the process.
        com.dalvitor.pyblock.data.crypto.PaymentCode::class.java.getDeclaredField("cachedCode")
            .apply { isAccessible = true }.set(com.dalvitor.pyblock.data.crypto.PaymentCode, null)
    }

    private fun str(id: Int) = ctx.getString(id)

    /**
     * Each screen is drawn inside the app theme with LocalSober set to true, which is the same
     * setup every test here uses.
     */
    private fun show(content: @Composable () -> Unit) =
        compose.setContent { PyBlockTheme { CompositionLocalProvider(LocalSober provides true) { content() } } }

    /**
     * Polls for up to 20 s for a node whose text equals the given text in full, since hasText is
     * used without substring matching; on timeout, waitUntil throws.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Makes a random 32-byte key and derives its compressed WIF and P2PKH address; check throws if
     * the store refuses the wallet, and the WIF is returned so tests can compare what the store
     * hands back.
     */
    private fun newWallet(label: String): Pair<VanityWallet, String> {
        val key = VanityCrypto.hardenedRandom32(ByteArray(0))
        val wif = VanityCrypto.wifCompressed(key)
        val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        check(WalletStore.add(ctx, w, wif))
        return w to wif
    }

    @Test
    fun vaultPasswordIsSetThenLocksAndUnlocksOnlyWithIt() {
        val (w, wif) = newWallet("vaulted")
        show { VaultGate { Text("wallet content") } }
        // A wallet without a vault password must get one before its content shows.
        waitFor(str(R.string.vault_protect_title))
        // The same password goes into the first two text fields, so the gate receives a matching
        // pair.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("correct horse")
        fields[1].performTextInput("correct horse")
        compose.onNodeWithText(str(R.string.vault_btn_enable)).performScrollTo().performClick()
        waitFor("wallet content")

        // The lock comes from outside the composition; the gate must notice it and swap in the
        // locked screen, and while locked the store yields no WIF.
        WalletVault.lock()
        waitFor(str(R.string.vault_locked_title))
        assertNull(WalletStore.wif(ctx, w.id))
        // Once locked, the only text field left is the unlock field, so index 0 is used.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("wrong horse")
        compose.onNodeWithText(str(R.string.vault_btn_unlock)).performClick()
        waitFor(str(R.string.vault_err_wrong_password))
        assertNull(WalletStore.wif(ctx, w.id))

        compose.onAllNodes(hasSetTextAction())[0].performTextInput("correct horse")
        compose.onNodeWithText(str(R.string.vault_btn_unlock)).performClick()
        waitFor("wallet content")
        // Only after the correct password does the store return the original WIF unchanged.
        assertEquals(wif, WalletStore.wif(ctx, w.id))
    }
}
