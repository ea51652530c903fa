/*
 * Runs the wallet jobs through the app's own classes under Robolectric. It creates a wallet and
 * reads its first receive address, imports a WIF, and locks keys and the PayNym identity behind
 * WalletVault. It then syncs a funded wallet against ChainStandIn, sends, and checks the
 * confirmation and history. setUp installs KeystoreStandIn and loads WalletStore before each test.
 * newWallet, at the end, makes and stores a wallet from a random key with a compressed-key P2PKH
 * address.
 */
package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The wallet jobs through the app's own classes, against the chain stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        // The keystore is installed first, before WalletStore loads or stores any key.
        KeystoreStandIn.install()
        ctx = RuntimeEnvironment.getApplication()
        WalletStore.ensureLoaded(ctx)
    }

    /**
     * Polls every 100 ms for up to 60 s; unlike MeshHoldTest's version, it does not run the main
     * looper.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun createImportAndVault() {
        val w = newWallet(ctx, "address 1")
        val node = WalletSyncManager.getNode(ctx, w)
        node.start()
        // firstReceiveAddress stays null until the started node has opened the wallet.
        waitFor("the wallet to open") { node.firstReceiveAddress() != null }
        assertEquals(w.address, node.firstReceiveAddress())
        node.stop()

        // Import: the uncompressed WIF of the private key 1 gives its well-known address; a bad checksum is refused.
        val imported = WalletStore.addImported(ctx, "5HpHagT65TZzG1PH3CSu63k8DbpvD8s5ip4nEB3kEsreAnchuDf", "imported")
        assertEquals("1EHNa6Q4Jz2uvNExL497mE43ikXhwF6kZm", imported!!.address)
        // findByWif finds the imported wallet again from its WIF.
        assertEquals(imported.id, WalletStore.findByWif(ctx, "5HpHagT65TZzG1PH3CSu63k8DbpvD8s5ip4nEB3kEsreAnchuDf")!!.id)
        assertNull(WalletStore.addImported(ctx, "5HpHagT65TZzG1PH3CSu63k8DbpvD8s5ip4nEB3kEsreAnchuDg", "bad"))
        // Importing the same WIF a second time returns null.
        assertNull(WalletStore.addImported(ctx, "5HpHagT65TZzG1PH3CSu63k8DbpvD8s5ip4nEB3kEsreAnchuDf", "again"))

        // Vault: once set and locked, no key can be read or added; a wrong password leaves it locked.
        // The PayNym identity is locked with them.
        val wif = WalletStore.wif(ctx, w.id)!!
        // The identity comes from a fixed 32-byte seed, so the key read back after unlocking can
        // be compared.
        assertTrue(PaymentCode.importIdentity(ctx, PaymentCode.fromSeed(ByteArray(32) { 7 })))
        val identity = PaymentCode.myIdentityKey(ctx)!!
        // Enabling the vault returns true; the lock below then hides the keys.
        assertTrue(WalletVault.enable(ctx, "correct horse"))
        WalletVault.lock()
        assertNull(WalletStore.wif(ctx, w.id))
        assertNull(PaymentCode.myIdentityKey(ctx))
        assertFalse(WalletVault.unlock(ctx, "wrong horse"))
        assertFalse(WalletVault.isUnlocked())
        assertNull(WalletStore.wif(ctx, w.id))
        val locked = VanityCrypto.hardenedRandom32(ByteArray(0))
        // Adding a wallet from a new key fails while the vault is locked.
        assertFalse(WalletStore.add(ctx, VanityWallet("x", "x", VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(locked)!!)),
            VanityCrypto.wifCompressed(locked)))
        assertTrue(WalletVault.unlock(ctx, "correct horse"))
        // The right password gives back the same WIF and the same identity as before the lock.
        assertEquals(wif, WalletStore.wif(ctx, w.id))
        assertEquals(identity, PaymentCode.myIdentityKey(ctx))
    }

    @Test
    fun syncSeesTheBalanceAndASendReachesTheNetwork() = runBlocking {
        // Started first, so the funding and mining below have a chain to act on.
        ChainStandIn.start()
        val w = newWallet(ctx, "spender")
        val payee = newWallet(ctx, "payee")
        ChainStandIn.fund(w.address, 50_000)
        ChainStandIn.mine()
        WalletSyncManager.scheduleAll(ctx, listOf(w))
        val node = WalletSyncManager.getNode(ctx, w)
        // Waits until the node has synced and sees the 50,000 coin.
        waitFor("the sync") { node.synced && node.balanceSats == 50_000L }
        assertEquals(ChainStandIn.tipHeight, node.tipHeight)
        // One unspent output: the single funding coin.
        assertEquals(1, node.unspentOutputs().size)

        // Fee presets and fiat rates come from the explorer.
        FeeEstimates.refresh()
        // Both the presets and the EUR rate are the values ChainStandIn's explorer returns.
        assertEquals(FeeEstimates.Presets(5, 8, 12), FeeEstimates.presets.value)
        BtcPrice.refresh()
        assertEquals(90_000.0, BtcPrice.rates.value["EUR"]!!, 0.0)

        // Previews 20,000 sats to the payee at the slow preset, 5.
        val preview = node.previewSend(payee.address, 20_000, FeeEstimates.presets.value!!.slow, false, null, null)
        assertEquals(20_000L, preview.recipientSats)
        val txid = node.send(preview.psbtB64)
        assertNotNull(ChainStandIn.inMempool(txid))
        assertTrue(txid in ChainStandIn.broadcasts)
        // The change still pending is 50,000 − 20,000 − the fee from the preview.
        assertEquals(50_000L - 20_000L - preview.feeSats, node.changePendingSats())

        // Once mined, the node sees the change confirmed and the send confirmed, and the history shows it.
        ChainStandIn.mine()
        waitFor("the confirmation") { node.confStatus(txid)?.confirmed == true }
        // After mining, that same change is the whole balance.
        assertEquals(50_000L - 20_000L - preview.feeSats, node.balanceSats)
        val sent = node.activity().first { it.txid == txid }
        // In the history, a send shows as a negative net: the amount plus the fee.
        assertEquals(-(20_000L + preview.feeSats), sent.net)
        // The cached activity holds the same entry as the live node.
        assertEquals(sent, WalletActivityCache.cached(ctx, w.id).first { it.txid == txid })
        WalletSyncManager.stopAll()
        // stopAll also stops this node.
        assertFalse(node.running)
    }
}

/** A new random key stored as a wallet, as the create button makes it. */
internal fun newWallet(ctx: Context, label: String): VanityWallet {
    val key = VanityCrypto.hardenedRandom32(ByteArray(0))
    // The id is a random UUID; the address is the P2PKH address of the key's compressed public
    // key.
    val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
    // The store must accept the wallet, so every caller gets a wallet whose key is stored.
    assertTrue(WalletStore.add(ctx, w, VanityCrypto.wifCompressed(key)))
    return w
}
