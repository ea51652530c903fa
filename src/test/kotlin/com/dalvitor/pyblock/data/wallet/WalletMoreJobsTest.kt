/*
 * Drives wallet jobs end to end on Robolectric: freezing a coin and previewing a send on a synced
 * node, the air-gap path from unsigned PSBT to signed PSBT to broadcast, sweeping a ricochet hop
 * that stopped after its first transaction, and a password-protected paper backup PDF. Before each
 * test, setUp installs KeystoreStandIn and then loads WalletStore. The two chain tests start
 * ChainStandIn, fund addresses on it and look up its mempool to see what was broadcast. Signing
 * and broadcasting each take a SpendAuthorization token issued for ONCHAIN, and a consumed token
 * is refused.
 */
package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pelrador.Descriptor
import org.pelrador.KeychainKind
import org.pelrador.Network
import org.pelrador.NetworkKind
import org.pelrador.Persister
import org.pelrador.Wallet
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Coin control, air-gap signing, ricochet recovery and the paper backup through the wallet's own classes. */
@RunWith(RobolectricTestRunner::class)
class WalletMoreJobsTest {
    /**
     * Application context, set in setUp; being lateinit, it may only be read after setUp has run.
     */
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        // Runs before every test, ahead of WalletStore.ensureLoaded, so each test starts with the
        // keystore hook in place and the store loaded.
        KeystoreStandIn.install()
        ctx = RuntimeEnvironment.getApplication()
        WalletStore.ensureLoaded(ctx)
    }

    /**
     * Polls cond every 100 ms and fails with an IllegalStateException naming what once 60 seconds
     * of wall-clock time have passed; a sync that finishes after 3 s returns after about 30 polls.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    /**
     * Issues a fresh ONCHAIN authorization on every call, so each sign or broadcast below gets its
     * own token instead of sharing one.
     */
    private fun token() = SpendAuthorization.issue(SpendAuthorization.Purpose.ONCHAIN)

    @Test
    fun frozenCoinStaysOutAndTheAirGapRoundTripBroadcasts() = runBlocking {
        ChainStandIn.start()
        val w = newWallet(ctx, "coins")
        val payee = newWallet(ctx, "cold payee")
        // Two separate outputs of different value, so the wallet holds two coins that can be told
        // apart by amount; mine then confirms both.
        ChainStandIn.fund(w.address, 30_000)
        ChainStandIn.fund(w.address, 40_000)
        ChainStandIn.mine()
        val node = WalletSyncManager.getNode(ctx, w)
        node.start()
        // Waits for the node to report synced and for the balance to equal both fundings, 30,000 +
        // 40,000 = 70,000.
        waitFor("the sync") { node.synced && node.balanceSats == 70_000L }
        // Coins are picked by value, which is unique here, because their keys are not known in
        // advance.
        val small = node.unspentOutputs().first { it.valueSats == 30_000L }
        val big = node.unspentOutputs().first { it.valueSats == 40_000L }
        // The toggle's result is asserted true, and the node's next listing of unspent outputs
        // must show this coin as frozen.
        assertTrue(UtxoMetaStore.toggleFrozen(ctx, small.key, small.valueSats, w.id))
        assertTrue(node.unspentOutputs().first { it.key == small.key }.frozen)

        // Sending everything never takes the frozen coin.
        val preview = node.previewSend(payee.address, 0, 2, true, null, null)
        assertEquals(listOf(big.key), preview.inputKeys)
        // The whole of the only spendable coin goes to the payee less the fee; with a 300 sat fee,
        // for example, the payee gets 39,700.
        assertEquals(40_000L - preview.feeSats, preview.recipientSats)

        // The unsigned PSBT can't go out; signed by this phone's keys it is broadcast and reaches the network.
        val notFinal = assertThrows(AirGapSigner.AirGapException::class.java) { runBlocking { AirGapSigner.broadcast(ctx, token(), preview.psbtB64) } }
        // The failure is identified by its string resource id, not by message text.
        assertEquals(R.string.ag_err_not_final, notFinal.reason)
        // sign returns a new PSBT string, and broadcast accepts that string rather than
        // preview.psbtB64; it returns the txid that is then looked up in the mempool.
        val signed = AirGapSigner.sign(ctx, token(), preview.psbtB64)
        val txid = AirGapSigner.broadcast(ctx, token(), signed)
        assertNotNull(ChainStandIn.inMempool(txid))
        // Input that does not parse as a PSBT fails with ag_err_psbt, a different reason from the
        // not-final case.
        assertEquals(R.string.ag_err_psbt,
            assertThrows(AirGapSigner.AirGapException::class.java) { AirGapSigner.sign(ctx, token(), "not a psbt") }.reason)
        // An authorization already used signs nothing.
        val used = token().also { SpendAuthorization.consume(it, SpendAuthorization.Purpose.ONCHAIN) }
        // The signed PSBT was valid input for broadcast a moment ago, so the Denied here can only
        // come from the consumed token.
        assertThrows(SpendAuthorization.Denied::class.java) { AirGapSigner.sign(ctx, used, signed) }
        // Stops the node started at the top of this test.
        node.stop()
    }

    @Test
    fun stuckRicochetHopIsSweptHome() = runBlocking {
        ChainStandIn.start()
        val home = newWallet(ctx, "home")
        // A fresh random key in compressed WIF form serves as the hop's private key.
        val hopWif = VanityCrypto.wifCompressed(VanityCrypto.hardenedRandom32(ByteArray(0)))
        // An in-memory wpkh wallet over that single key yields the hop's first external address,
        // index 0, on mainnet.
        val hopAddress = Wallet.createSingle(Descriptor("wpkh($hopWif)", NetworkKind.MAIN), Network.BITCOIN, Persister.newInMemory())
            .peekAddress(KeychainKind.EXTERNAL, 0u).address.toString()
        // The first transaction paid the hop; the second was refused, so the coins wait at the hop.
        val origin = ChainStandIn.fund(hopAddress, 100_000)
        // The funding transaction is serialized with fr.acinq.bitcoin and turned to hex, so the
        // record carries it raw.
        val raw = PublicBroadcast.hex(fr.acinq.bitcoin.Transaction.write(ChainStandIn.inMempool(origin)!!))
        // The record holds two txids against one hop address, one WIF and one raw transaction.
        val rec = RicochetRecord(UUID.randomUUID().toString(), home.id, home.address, 90_000, listOf(origin, "00".repeat(32)),
            listOf(hopAddress), listOf(hopWif), listOf(raw))
        RicochetHistory.add(ctx, rec)
        // Marks step 1 failed with a node-style rejection reason; after that the record shows up
        // among the incomplete ones.
        RicochetHistory.markFailed(ctx, rec.id, 1, "bad-txns-inputs-missingorspent")
        val stuck = RicochetHistory.incomplete(ctx).first { it.id == rec.id }
        // sweepableHop points at hop 0, the hop whose funding reached the chain.
        assertEquals(0, RicochetSweep.sweepableHop(stuck))

        val built = RicochetSweep.build(ctx, stuck, home.address, 2)
        // The sweep spends the whole hop coin, so its input total equals the 100,000 sats funded.
        assertEquals(100_000L, built.inputSats)
        // A successful broadcast returns Sent with the same txid that build computed, and that
        // txid is then found in the mempool.
        assertEquals(RicochetSweep.Result.Sent(built.txid), RicochetSweep.broadcast(ctx, token(), built))
        assertNotNull(ChainStandIn.inMempool(built.txid))
        // After the sweep, the record's status reads swept and the record leaves the incomplete
        // list.
        assertEquals("swept", RicochetHistory.records.value.first { it.id == rec.id }.status)
        assertFalse(RicochetHistory.incomplete(ctx).any { it.id == rec.id })
    }

    @Test
    fun paperBackupOpensOnlyWithItsPassword() {
        val w = newWallet(ctx, "paper")
        // The WIF is read back from WalletStore by id; the !! fails the test at once if the store
        // has none.
        val wif = WalletStore.wif(ctx, w.id)!!
        // The PDF is encrypted with "paper pass 1"; a ricochet hop key entry is included as well,
        // so its address must also appear in the text.
        val f = BackupPdf.generate(ctx, listOf(BackupPdf.Entry(w.label, w.address, wif, 1234)), null, null, "2026-12-16",
            "paper pass 1", null, listOf(BackupPdf.HopKey("Ricochet 2026-12-16 · hop 1", "1BoatSLRHtKNngkdXEeobR76b53LETtpyT", wif, true)))
        // Decoding the raw bytes as ISO-8859-1 maps each byte to one char, so the WIF's absence
        // shows that it is not stored as plain text in the file.
        assertFalse(String(f.readBytes(), Charsets.ISO_8859_1).contains(wif))
        // Opened with the right password, the extracted text must contain the WIF, the wallet
        // address and the hop address.
        Loader.loadPDF(f, "paper pass 1").use { doc ->
            val text = PDFTextStripper().getText(doc)
            assertTrue(text.contains(wif))
            assertTrue(text.contains(w.address))
            assertTrue(text.contains("1BoatSLRHtKNngkdXEeobR76b53LETtpyT"))
        }
        // With a wrong password, PDFBox throws InvalidPasswordException instead of opening the
        // file.
        assertThrows(InvalidPasswordException::class.java) { Loader.loadPDF(f, "paper pass 2") }
        // cleanup must delete the generated file, which the next line checks.
        BackupPdf.cleanup(ctx)
        assertFalse(f.exists())
    }
}
