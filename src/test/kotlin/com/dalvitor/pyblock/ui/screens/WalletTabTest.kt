// JOBS.md rows 2–11: the wallet tab's jobs, driven through its screens.
package com.dalvitor.pyblock.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.Contacts
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.screens.wallet.ContactsSheet
import com.dalvitor.pyblock.ui.screens.wallet.MessageSignDialog
import com.dalvitor.pyblock.ui.theme.PyBlockTheme
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTabTest {
    @get:Rule val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun stores() {
        KeystoreStandIn.install()
        WalletVault.init(ctx)
        WalletStore.ensureLoaded(ctx)
    }

    private fun str(id: Int) = ctx.getString(id)
    private fun show(content: @Composable () -> Unit) = compose.setContent { PyBlockTheme { content() } }
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String, i: Int = 0) {
        compose.onAllNodes(hasText(text))[i].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    private fun type(i: Int, text: String) = compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)

    private fun newWallet(label: String): VanityWallet {
        val key = VanityCrypto.hardenedRandom32(ByteArray(0))
        val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
        check(WalletStore.add(ctx, w, VanityCrypto.wifCompressed(key)))
        return w
    }

    /** Row 10: a contact added in the address book is stored under its name; a malformed value can't be saved. */
    @Test
    fun addressBookSavesAContact() {
        val w = newWallet("book")
        show { ContactsSheet(null) {} }
        tap(str(R.string.ct_add))
        type(1, "Alice")
        type(2, "not an address")
        tap(str(R.string.sw_save))
        assertEquals(null, Contacts.nameFor(ctx, "not an address"))
        compose.onAllNodes(hasSetTextAction())[2].performTextClearance()
        type(2, w.address)
        tap(str(R.string.sw_save))
        waitFor("Alice")
        assertEquals("Alice", Contacts.nameFor(ctx, w.address))
    }

    /** Row 11: a message signed with a wallet's key verifies against its address; a changed message doesn't. */
    @Test
    fun signedMessageVerifies() {
        val w = newWallet("signer")
        show { MessageSignDialog {} }
        tap(WalletStore.wallets.value.first().label)
        tap(ctx.getString(R.string.msgsign_wallet_item, w.label, w.address.take(12)))
        type(0, "hello wallet")
        tap(str(R.string.msgsign_btn_sign), 1)
        waitFor(str(R.string.msgsign_label_signature))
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
