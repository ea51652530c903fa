// JOBS.md row 20: collaborative send (PayJoin) between two wallets over the relay and chain stand-ins.
package com.dalvitor.pyblock.data.nostr

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.data.store.PayJoinReservations
import com.dalvitor.pyblock.data.wallet.PayJoinTx
import com.dalvitor.pyblock.data.wallet.RawTx
import com.dalvitor.pyblock.data.wallet.SpendAuthorization
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.NostrRelay
import fr.acinq.bitcoin.Transaction
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.dalvitor.pyblock.data.nostr.PayJoinPeer.Companion.await
import com.dalvitor.pyblock.data.nostr.PayJoinPeer.Companion.paid
import com.dalvitor.pyblock.data.nostr.PayJoinPeer.Companion.spends
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's [PayJoinCoordinator] on either side of a PayJoin; the peer (bob) runs the same wallet steps by hand. */
@RunWith(RobolectricTestRunner::class)
class PayJoinTest {
    /**
     * The Robolectric application context, shared by the peer, the client and every wallet helper
     * below.
     */
    private lateinit var app: Application
    private lateinit var client: NostrClient
    /**
     * Rebuilt in each setUp, so no PayJoin state from bob carries from one test into the next.
     */
    private lateinit var bob: PayJoinPeer
    /**
     * A getter, so it reads bob's key at each use; it only works once setUp has assigned bob.
     */
    private val bobPub get() = bob.pubkey

    @Before
    fun setUp() {
        // The order matters: the keystore goes in before any key is made, and the relay and chain
        // are up before bob and the app's client are built. The client connects, and the setup
        // waits for that, because the first test step sends right away.
        KeystoreStandIn.install()
        app = ApplicationProvider.getApplicationContext()
        NostrRelay().serve("relay.example")
        ChainStandIn.start()
        bob = PayJoinPeer(app)
        client = NostrClient(app).also { it.connect() }
        // await keeps polling until the block gives a non-null value; takeIf turns a false
        // connected flag into null, so it waits for true.
        await("connected") { client.state.value.connected.takeIf { it } }
    }

    @After
    fun tearDown() {
        // Disconnects the client and stops every sync node the funded wallets started, so none of
        // them keeps running into the next test.
        client.disconnect()
        WalletSyncManager.stopAll()
    }

    /**
     * Returns a wallet and its sync node, split apart in the tests; each vararg is one coin in
     * sats.
     */
    private fun funded(label: String, vararg coins: Long) = PayJoinPeer.funded(app, label, *coins)
    /**
     * fromApp gives the fields of the app's message with that verb, read by name as strings; toApp
     * sends bob's message with that verb and those fields to the app.
     */
    private fun fromApp(verb: String) = bob.fromApp(verb)
    private fun toApp(verb: String, vararg params: Pair<String, String>) = bob.toApp(verb, *params)
    /**
     * Issues a new authorization on each call; its purpose decides which coordinator action
     * accepts it, as the null results below show.
     */
    private fun token(p: SpendAuthorization.Purpose) = SpendAuthorization.issue(p)

    @Test
    fun appSendsTogetherAndFallsBackToAPlainPaymentWhenThePeerGoesQuiet() = runBlocking {
        val (alice, aNode) = funded("alice", 50_000, 40_000)
        val (bobWallet, bNode) = funded("bob", 30_000, 25_000)
        // Sorting by value, largest first, makes first the 50,000 coin and second the 40,000 coin,
        // which the totals below rely on.
        val (first, second) = aNode.unspentOutputs().sortedByDescending { it.valueSats }
        // Only a PayJoin authorization starts a send.
        assertNull(PayJoinCoordinator.startSend(token(SpendAuthorization.Purpose.ONCHAIN), bobPub, 20_000u, 2, listOf(first), alice.id))
        // The send goes through: bob's key, 20,000 sats at fee 2, alice's larger coin. The session
        // id returned here keys every later message and lookup.
        val sid = PayJoinCoordinator.startSend(token(SpendAuthorization.Purpose.PAYJOIN), bobPub, 20_000u, 2, listOf(first), alice.id)!!
        // While the session is open, its coin is held, so no other spend can use it.
        assertTrue(first.key in PayJoinReservations.allReserved)
        // The request gives the amount as a decimal string of sats: 20_000u becomes "20000".
        assertEquals("20000", fromApp("req")["amt"])

        // Bob adds a coin; the app answers with the joint transaction signed on its side, bob signs and broadcasts.
        val coin = PayJoinTx.ReceiverCoin(bNode.unspentOutputs().first { it.valueSats == 30_000L }.key)
        // Bob's acceptance carries his address, the key of his 30,000 coin and the transaction
        // coinTx builds for that coin.
        toApp("accept", "id" to sid, "addr" to bobWallet.address, "coin" to coin.key, "tx" to PayJoinTx.coinTx(app, bobWallet.id, coin)!!)
        // Bob countersigns the app's PSBT, checking it against his coin, his address and the
        // 20,000 he is owed.
        val joint = PayJoinTx.countersign(app, bobWallet.id, fromApp("psbt")["psbt"]!!, coin, bobWallet.address, 20_000)!!
        val txid = PayJoinTx.broadcast(app, bobWallet.id, joint)
        toApp("done", "id" to sid, "tx" to RawTx.hex(joint.serialize()))
        // Waits until the app's session reaches Broadcast with the same txid that bob's broadcast
        // returned.
        await("the app sees it sent") { PayJoinCoordinator.sessions.value[sid]?.state?.takeIf { it == PayJoinState.Broadcast(txid) } }
        val onChain = ChainStandIn.inMempool(txid)!!
        assertEquals(setOf(first.key, coin.key), spends(onChain))
        // Bob's address gets 50,000 sats: his own 30,000 coin back plus the 20,000 payment.
        assertEquals(50_000L, paid(onChain, bobWallet.address))
        // The coin is released once the session has broadcast.
        assertFalse(first.key in PayJoinReservations.allReserved)

        // Second send: bob consents, then never signs. The app pays him plainly from its own coin.
        val quiet = PayJoinCoordinator.startSend(token(SpendAuthorization.Purpose.PAYJOIN), bobPub, 15_000u, 2, listOf(second), alice.id)!!
        // Bob reads the request without checking it; only the acceptance and the PSBT matter on
        // this path.
        fromApp("req")
        val coin2 = PayJoinTx.ReceiverCoin(bNode.unspentOutputs().first { it.valueSats == 25_000L }.key)
        toApp("accept", "id" to quiet, "addr" to bobWallet.address, "coin" to coin2.key, "tx" to PayJoinTx.coinTx(app, bobWallet.id, coin2)!!)
        fromApp("psbt")
        // The plain fallback needs an ONCHAIN authorization; a PAYJOIN one gives null and
        // broadcasts nothing.
        assertNull(PayJoinCoordinator.broadcastFallback(token(SpendAuthorization.Purpose.PAYJOIN), quiet))
        val plain = PayJoinCoordinator.broadcastFallback(token(SpendAuthorization.Purpose.ONCHAIN), quiet)!!
        assertEquals("fallback", fromApp("abort")["reason"])
        val tx = ChainStandIn.inMempool(plain)!!
        // The fallback spends only alice's 40,000 coin, and bob's 25,000 coin stays out.
        assertEquals(setOf(second.key), spends(tx))
        assertEquals(15_000L, paid(tx, bobWallet.address))
    }

    @Test
    fun appConsentsWithACoinAndBroadcastsTheJointPayment() = runBlocking {
        // Alice has one 35,000 coin and bob one 60,000 coin.
        val (alice, aNode) = funded("alice", 35_000)
        val (bobWallet, bNode) = funded("bob", 60_000)
        val bobCoins = bNode.unspentOutputs().map { it.key }
        // Here bob, not the app, makes the session id.
        val sid = PayJoin.newSessionId()
        // Bob's offer: protocol version 1, 12,000 sats at fee 2.
        toApp("req", "id" to sid, "v" to "1", "amt" to "12000", "fee" to "2")
        // Waits until the app has recorded the offer as an inbound session, with the amount read
        // as 12_000L.
        await("the offer") { PayJoinCoordinator.sessions.value[sid]?.takeIf { !it.outbound && it.amountSats == 12_000L } }

        val mine = aNode.unspentOutputs().single()
        // The app consents with its only coin and alice's address, and returns true.
        assertTrue(PayJoinCoordinator.acceptInbound(token(SpendAuthorization.Purpose.PAYJOIN), sid, alice.id,
            PayJoinTx.ReceiverCoin(mine.key), alice.address))
        val accept = fromApp("accept")
        assertEquals(alice.address, accept["addr"])
        // Bob builds the joint transaction from the consent and signs his coins.
        val proposal = PayJoinTx.propose(app, bobWallet.id, bobCoins, accept["addr"]!!, 12_000, 2,
            PayJoinTx.ReceiverCoin(accept["coin"]!!), accept["tx"]!!)
        toApp("psbt", "id" to sid, "psbt" to proposal.jointPsbt)
        // The app countersigns and broadcasts with no further call from the test; its done message
        // carries the raw transaction.
        val done = fromApp("done")
        val tx = Transaction.read(done["tx"]!!)
        assertEquals(PayJoinState.Broadcast(tx.txid.toString()), PayJoinCoordinator.sessions.value[sid]!!.state)
        assertEquals(tx.txid, ChainStandIn.inMempool(tx.txid.toString())!!.txid)
        assertEquals(setOf(mine.key) + bobCoins, spends(tx))
        // Alice's address gets 47,000 sats: her own 35,000 coin back plus the 12,000 payment.
        assertEquals(35_000L + 12_000L, paid(tx, alice.address))
    }
}
