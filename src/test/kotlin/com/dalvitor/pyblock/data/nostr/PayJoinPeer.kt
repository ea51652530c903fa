package com.dalvitor.pyblock.data.nostr

import android.content.Context
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.wallet.BdkNode
import com.dalvitor.pyblock.data.wallet.RawTx
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletSyncManager
import com.dalvitor.pyblock.stubs.ChainStandIn
import fr.acinq.bitcoin.Transaction
import java.net.URLEncoder
import java.util.UUID
import org.junit.Assert.assertTrue
import org.junit.Assert.fail

/** Bob, the other party of the app's PayJoins in the tests: his own nostr key, speaking to the app over the relay stand-in. */
class PayJoinPeer(private val app: Context) {
    val key = Nostr.parseSecret("%064x".format(77))!!
    val pubkey = Nostr.pubkeyOf(key)
    private val relay = RelayPeer()
    private val heard = HashSet<String>()

    /** The next PayJoin part [verb] the app sent bob, as its parameters. */
    fun fromApp(verb: String): Map<String, String> = await("the app's $verb") {
        relay.query("""{"kinds":[1059],"#p":["$pubkey"]}""").mapNotNull { GiftWrap.unwrap(it, key)?.content }
            .firstOrNull { it.startsWith("pyblock:pj-$verb?") && heard.add(it) }
    }.let { t -> ChainTags.query(t.substringAfter('?')).toMap() }

    /** Sends the app the PayJoin part [verb] with [params]. */
    fun toApp(verb: String, vararg params: Pair<String, String>) {
        val q = params.joinToString("") { (k, v) -> "&$k=" + URLEncoder.encode(v, "UTF-8") }
        assertTrue(relay.publish(GiftWrap.wrap(verb(verb, q), Nostr.xOnlyHex(Nostr.secretKey(app)), key, System.currentTimeMillis() / 1000)!!.toThem))
    }

    /** Sends the app plain chat [text]. */
    fun say(text: String) =
        assertTrue(relay.publish(GiftWrap.wrap(text, Nostr.xOnlyHex(Nostr.secretKey(app)), key, System.currentTimeMillis() / 1000)!!.toThem))

    private fun verb(verb: String, q: String) = "pyblock:pj-$verb?c=btc$q"

    companion object {
        fun <T : Any> await(what: String, get: () -> T?): T {
            val end = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < end) {
                get()?.let { return it }
                Thread.sleep(100)
            }
            fail("timed out waiting for $what")
            error("unreachable")
        }

        /** A new wallet holding one coin of each of [coins] from the chain stand-in, synced. */
        fun funded(app: Context, label: String, vararg coins: Long): Pair<VanityWallet, BdkNode> {
            val key = VanityCrypto.hardenedRandom32(ByteArray(0))
            val w = VanityWallet(UUID.randomUUID().toString(), label, VanityCrypto.p2pkhAddress(VanityCrypto.compressedPubkey(key)!!))
            WalletStore.ensureLoaded(app)
            assertTrue(WalletStore.add(app, w, VanityCrypto.wifCompressed(key)))
            coins.forEach { ChainStandIn.fund(w.address, it) }
            ChainStandIn.mine()
            val node = WalletSyncManager.getNode(app, w).also { it.start() }
            await("$label synced") { node.takeIf { it.synced && it.balanceSats == coins.sum() } }
            return w to node
        }

        /** What [tx] pays [address]. */
        fun paid(tx: Transaction, address: String): Long {
            val script = RawTx.hex(org.pelrador.Address(address, org.pelrador.Network.BITCOIN).scriptPubkey().toBytes())
            return tx.txOut.filter { RawTx.hex(it.publicKeyScript.toByteArray()) == script }.sumOf { it.amount.sat }
        }

        /** The coins (`txid:vout`) [tx] spends. */
        fun spends(tx: Transaction) = tx.txIn.map { "${it.outPoint.txid}:${it.outPoint.index}" }.toSet()
    }
}
