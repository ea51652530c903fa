/*
 * Stand-in for the Bitcoin network as the app reaches it: the compact-filter peers behind BdkNode (bitcoin P2P with
 * BIP 157/158 filters on 127.0.0.1:8333, which the library finds through the DNS seed names that the test hosts
 * file maps to loopback) and the explorers' REST API at mempool.space and blockstream.info (tx status, transaction
 * times, headers and blocks, prices, recommended fees, broadcast), served through StandIns. It holds a short chain
 * of its own making that links to the app's newest compact-filter checkpoint, a mempool, and a faucet key whose
 * coins fund the wallets a test names. Start it with ChainStandIn.start(); mine() confirms what is in the mempool
 * (its coinbase paying an address when asked), drop() evicts a transaction from the mempool.
 */
package com.dalvitor.pyblock.stubs

import fr.acinq.bitcoin.Bitcoin
import fr.acinq.bitcoin.Block
import fr.acinq.bitcoin.BlockHash
import fr.acinq.bitcoin.BlockHeader
import fr.acinq.bitcoin.BlockId
import fr.acinq.bitcoin.Crypto
import fr.acinq.bitcoin.MerkleTree
import fr.acinq.bitcoin.OP_PUSHDATA
import fr.acinq.bitcoin.OutPoint
import fr.acinq.bitcoin.PrivateKey
import fr.acinq.bitcoin.Satoshi
import fr.acinq.bitcoin.Script
import fr.acinq.bitcoin.ScriptFlags
import fr.acinq.bitcoin.SigHash
import fr.acinq.bitcoin.SigVersion
import fr.acinq.bitcoin.Transaction
import fr.acinq.bitcoin.TxIn
import fr.acinq.bitcoin.TxOut
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.pelrador.Gcs

/**
 * Keeps its own blocks on top of the checkpoint hash, a UTXO set and a mempool in memory, under
 * the object's lock, which fund, mine, accept and the REST handler hold. Unlike the Bitcoin
 * network, nothing here is validated against consensus rules beyond the script check in accept.
 */
object ChainStandIn {
    /** The app's newest compact-filter checkpoint (CbfCheckpoints), which this chain builds on. */
    const val CHECKPOINT_HEIGHT = 955_000
    const val CHECKPOINT_HASH = "0000000000000000000055222909c19ed96cd371013861337214a3c39a63d828"

    private const val MAGIC = 0xd9b4bef9.toInt()
    /**
     * A fixed minimal-work target that every block uses, so the nonce loop ends in a few tries.
     * Mainnet blocks at these heights need a far higher difficulty, and no retargeting is ever
     * done here.
     */
    private const val EASY_BITS = 0x207fffffL

    private val faucet = PrivateKey(Crypto.sha256("chain stand-in faucet".toByteArray()))
    private val faucetScript = Script.write(Script.pay2wpkh(faucet.publicKey()))
    private val blocks = ArrayList<Block>()
    private val utxos = HashMap<OutPoint, TxOut>()
    private val mempool = LinkedHashMap<String, Pair<Transaction, Long>>()
    private val firstSeen = HashMap<String, Long>()
    private val connections = CopyOnWriteArrayList<OutputStream>()
    private var server: ServerSocket? = null

    /** Fiat prices of one bitcoin, as mempool.space's /v1/prices gives them. */
    @Volatile var prices: Map<String, Double> = mapOf("USD" to 97_000.0, "EUR" to 90_000.0, "GBP" to 77_000.0, "JPY" to 15_000_000.0)

    /** Recommended fee rates in sat/vB: fastest, half hour, hour, economy, minimum. */
    @Volatile var fees: List<Long> = listOf(12, 8, 5, 3, 1)

    /** Transactions the REST broadcast received, in order. */
    val broadcasts = CopyOnWriteArrayList<String>()

    val tipHeight: Int get() = synchronized(this) { CHECKPOINT_HEIGHT + blocks.size }

    /** Starts the peer and the explorer routes once, with 101 blocks so the faucet's first coinbase is mature. */
    @Synchronized
    fun start() {
        StandIns.route("mempool.space") { rest(it, mempoolSpace = true) }
        StandIns.route("blockstream.info") { rest(it, mempoolSpace = false) }
        StandIns.start()
        if (server != null) return
        mine(101)
        val s = ServerSocket(8333, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        Thread({ while (true) { val c = runCatching { s.accept() }.getOrNull() ?: break; Thread { serve(c) }.apply { isDaemon = true }.start() } },
            "chain-stand-in").apply { isDaemon = true }.start()
    }

    /** Pays [sats] from the faucet to [address]; the transaction waits in the mempool. Returns its txid. */
    @Synchronized
    fun fund(address: String, sats: Long): String {
        val script = Script.write(Bitcoin.addressToPublicKeyScript(Block.LivenetGenesisBlock.hash, address).right!!)
        val spent = mempool.values.flatMap { (t, _) -> t.txIn.map { it.outPoint } }.toSet()
        val (op, coin) = (utxos.entries.filter { it.value.publicKeyScript.contentEquals(faucetScript) && it.key !in spent }.map { it.toPair() } +
            mempool.values.flatMap { (t, _) -> t.txOut.withIndex().filter { it.value.publicKeyScript.contentEquals(faucetScript) }.map { OutPoint(t, it.index.toLong()) to it.value } }
                .filter { it.first !in spent })
            .first { it.second.amount.sat >= sats + 1000 }
        val unsigned = Transaction(2, listOf(TxIn(op, ByteArray(0), 0xFFFFFFFDL)),
            listOf(TxOut(Satoshi(sats), script), TxOut(Satoshi(coin.amount.sat - sats - 500), faucetScript)), 0)
        val sig = unsigned.signInput(0, Script.pay2pkh(faucet.publicKey()), SigHash.SIGHASH_ALL, coin.amount, SigVersion.SIGVERSION_WITNESS_V0, faucet)
        val tx = unsigned.updateWitness(0, Script.witnessPay2wpkh(faucet.publicKey(), fr.acinq.bitcoin.ByteVector(sig)))
        accept(tx)
        return tx.txid.toString()
    }

    /** Mines [n] blocks, the first holding the mempool, and announces them to the connected peers; their coinbase pays [to] when given. */
    @Synchronized
    fun mine(n: Int = 1, to: String? = null) {
        val reward = to?.let { Script.write(Bitcoin.addressToPublicKeyScript(Block.LivenetGenesisBlock.hash, it).right!!) } ?: faucetScript
        repeat(n) {
            val height = CHECKPOINT_HEIGHT + blocks.size + 1
            // The whole mempool goes into the first block mined, with no weight limit. A real
            // block is capped at 4,000,000 weight units.
            val txs = mempool.values.map { it.first }
            // The coinbase holds only the height push and one reward output. A real block that
            // carries segwit transactions must also have a witness commitment output (BIP 141).
            val coinbase = Transaction(2, listOf(TxIn.coinbase(listOf(OP_PUSHDATA(Script.encodeNumber(height.toLong()))))),
                listOf(TxOut(Satoshi(312_500_000L + txs.sumOf { fee(it) }), reward)), 0)
            val all = listOf(coinbase) + txs
            val prev = blocks.lastOrNull()?.hash ?: BlockHash(BlockId(CHECKPOINT_HASH))
            val time = (System.currentTimeMillis() / 1000 - 600L * (100 - blocks.size).coerceAtLeast(0))
            var header = BlockHeader(0x20000000, prev, MerkleTree.computeRoot(all.map { it.hash.value }), time, EASY_BITS, 0)
            while (!header.checkProofOfWork()) header = header.setNonce(header.nonce + 1)
            val block = Block(header, all)
            for (tx in all) {
                tx.txIn.forEach { utxos.remove(it.outPoint) }
                tx.txOut.forEachIndexed { i, o -> utxos[OutPoint(tx, i.toLong())] = o }
            }
            blocks += block
            mempool.clear()
        }
        val inv = ByteArrayOutputStream().apply { writeVarInt(1); write(le32(2)); write(blocks.last().hash.value.toByteArray()) }.toByteArray()
        for (c in connections) runCatching { send(c, "inv", inv) }
    }

    /** The height a transaction confirmed at, or null when it is unconfirmed or unknown. */
    @Synchronized
    fun confirmedHeight(txid: String): Int? =
        blocks.indexOfFirst { b -> b.tx.any { it.txid.toString() == txid } }.takeIf { it >= 0 }?.let { CHECKPOINT_HEIGHT + it + 1 }

    /** Drops [txid] from the mempool, as a node's mempool evicts a transaction it no longer keeps. */
    @Synchronized
    fun drop(txid: String) { mempool.remove(txid) }

    /** A transaction waiting in the mempool. */
    @Synchronized
    fun inMempool(txid: String): Transaction? = mempool[txid]?.first

    /** The mempool's transactions paying to or spending from [address], as the backend's wallet_mempool.php gives them. */
    @Synchronized
    fun mempoolJson(address: String): String {
        val script = Bitcoin.addressToPublicKeyScript(Block.LivenetGenesisBlock.hash, address).right?.let { Script.write(it) }
        val txs = mempool.values.filter { (t, _) -> script != null && (t.txOut + t.txIn.mapNotNull { prevout(it.outPoint) }).any { it.publicKeyScript.contentEquals(script) } }
        return txs.joinToString(",", "{\"txs\":[", "]}") { (t, seen) -> """{"txid":"${t.txid}","hex":"${Transaction.write(t).toHex()}","seen":$seen}""" }
    }

    /** The block holding [txid] as the backend's cb_detail.php gives it (each tx by its vsize), or null while it is unconfirmed. */
    @Synchronized
    fun blockDetailJson(txid: String): String? {
        val height = confirmedHeight(txid) ?: return null
        val b = blockAt(height)!!
        return b.tx.joinToString(",", """{"block":{"height":$height,"ts":${b.header.time},"vsize":${(b.tx.sumOf { it.weight() } + 320) / 4},""" +
            """"fee_sats":${b.tx[0].txOut.sumOf { it.amount.sat } - 312_500_000L},"tx_count":${b.tx.size}},"txs":[""", "]}") { """{"v":${(it.weight() + 3) / 4},"d":0}""" }
    }

    private fun fee(tx: Transaction) = tx.txIn.sumOf { prevout(it.outPoint)?.amount?.sat ?: 0 } - tx.txOut.sumOf { it.amount.sat }

    private fun prevout(op: OutPoint): TxOut? =
        utxos[op] ?: mempool[op.txid.toString()]?.first?.txOut?.getOrNull(op.index.toInt())

    /** Takes [tx] into the mempool when its inputs exist, are unspent and its scripts pass; else the reason. */
    @Synchronized
    private fun accept(tx: Transaction): String? {
        if (tx.txid.toString() in mempool || confirmedHeight(tx.txid.toString()) != null) return "txn-already-known"
        val spent = mempool.values.flatMap { (t, _) -> t.txIn.map { it.outPoint } }.toSet()
        // An input already spent by a mempool transaction is refused outright. Bitcoin Core may
        // instead take the newcomer as a replacement if it pays enough more fee.
        if (tx.txIn.any { prevout(it.outPoint) == null || it.outPoint in spent }) return "bad-txns-inputs-missingorspent"
        // The only fee rule is that outputs may not exceed inputs, so a zero-fee transaction gets
        // in where Bitcoin Core's minimum relay fee refuses it. No dust or size policy is applied
        // either.
        if (fee(tx) < 0) return "bad-txns-in-belowout"
        val prev = tx.txIn.associate { it.outPoint to prevout(it.outPoint)!! }
        runCatching { Transaction.correctlySpends(tx, prev, ScriptFlags.STANDARD_SCRIPT_VERIFY_FLAGS) }
            .onFailure { return "mandatory-script-verify-flag-failed (${it.message})" }
        mempool[tx.txid.toString()] = tx to System.currentTimeMillis() / 1000
        firstSeen.putIfAbsent(tx.txid.toString(), System.currentTimeMillis() / 1000)
        return null
    }

    // ------------------------------------------------------------------------------------------ REST

    private fun rest(req: RecordedRequest, mempoolSpace: Boolean): MockResponse = synchronized(this) {
        val path = req.path.orEmpty().substringBefore('?')
        val query = req.path.orEmpty().substringAfter('?', "")
        fun text(s: String) = MockResponse().setBody(s)
        fun json(s: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(s)
        val notFound = MockResponse().setResponseCode(404).setBody("Not Found")
        val tx = Regex("^/api/tx/([0-9a-f]{64})(/status|/hex)?$").matchEntire(path)
        // Esplora routes not matched below, such as address and UTXO lookups, answer 404 here,
        // though both public APIs serve them.
        when {
            req.method == "POST" && path == "/api/tx" -> {
                val raw = req.body.readUtf8().trim()
                val t = runCatching { Transaction.read(raw) }.getOrNull()
                    ?: return MockResponse().setResponseCode(400).setBody("sendrawtransaction RPC error: {\"code\":-22,\"message\":\"TX decode failed\"}")
                val reason = accept(t)
                if (reason != null && reason != "txn-already-known") return MockResponse().setResponseCode(400)
                    .setBody("sendrawtransaction RPC error: {\"code\":-25,\"message\":\"$reason\"}")
                broadcasts += t.txid.toString()
                text(t.txid.toString())
            }
            tx != null -> {
                val id = tx.groupValues[1]
                val height = confirmedHeight(id)
                val t = mempool[id]?.first ?: height?.let { h -> blocks[h - CHECKPOINT_HEIGHT - 1].tx.first { it.txid.toString() == id } }
                    ?: return notFound
                // With no suffix the status object is returned as well. The public Esplora API
                // gives the full transaction JSON for a bare /api/tx/<txid>.
                when (tx.groupValues[2]) {
                    "/hex" -> text(Transaction.write(t).toHex())
                    else -> json(if (height == null) """{"confirmed":false}""" else blocks[height - CHECKPOINT_HEIGHT - 1].let {
                        """{"confirmed":true,"block_height":$height,"block_hash":"${it.blockId}","block_time":${it.header.time}}"""
                    })
                }
            }
            mempoolSpace && path == "/api/v1/transaction-times" -> {
                val ids = query.split('&').filter { it.startsWith("txId[]=") || it.startsWith("txId%5B%5D=") }.map { it.substringAfter('=') }
                json(ids.joinToString(",", "[", "]") { (firstSeen[it] ?: 0L).toString() })
            }
            path == "/api/blocks/tip/height" -> text(tipHeight.toString())
            path == "/api/blocks/tip/hash" -> text(blocks.last().blockId.toString())
            path.startsWith("/api/block-height/") -> path.removePrefix("/api/block-height/").toIntOrNull()
                ?.let { blockAt(it) }?.let { text(it.blockId.toString()) } ?: notFound
            Regex("^/api/block/[0-9a-f]{64}/header$").matches(path) -> blocks.firstOrNull { it.blockId.toString() == path.split('/')[3] }
                ?.let { text(BlockHeader.write(it.header).toHex()) } ?: notFound
            (mempoolSpace && path.startsWith("/api/v1/blocks")) || (!mempoolSpace && path.startsWith("/api/blocks")) -> {
                val start = path.substringAfterLast('/').toIntOrNull() ?: tipHeight
                json(((minOf(start, tipHeight)) downTo maxOf(start - 9, CHECKPOINT_HEIGHT + 1)).mapNotNull { h -> blockAt(h)?.let { blockJson(h, it) } }
                    .joinToString(",", "[", "]"))
            }
            mempoolSpace && path == "/api/v1/prices" ->
                json(prices.entries.joinToString(",", "{\"time\":${System.currentTimeMillis() / 1000},", "}") { "\"${it.key}\":${it.value}" })
            mempoolSpace && path == "/api/v1/fees/recommended" -> json(
                """{"fastestFee":${fees[0]},"halfHourFee":${fees[1]},"hourFee":${fees[2]},"economyFee":${fees[3]},"minimumFee":${fees[4]}}""")
            else -> notFound
        }
    }

    private fun blockAt(height: Int): Block? = blocks.getOrNull(height - CHECKPOINT_HEIGHT - 1)

    /**
     * Here mediantime is the block's own timestamp and difficulty is always 1. The public APIs
     * give the median of the last 11 block times and the real difficulty.
     */
    private fun blockJson(height: Int, b: Block) = with(b.header) {
        """{"id":"${b.blockId}","height":$height,"version":$version,"timestamp":$time,"bits":$bits,"nonce":$nonce,""" +
            """"merkle_root":"${hashMerkleRoot.reversed().toHex()}","previousblockhash":"${BlockId(hashPreviousBlock)}","tx_count":${b.tx.size},""" +
            """"size":${Block.write(b).size},"weight":${b.tx.sumOf { it.weight() } + 320},"mediantime":$time,"difficulty":1}"""
    }

    // ------------------------------------------------------------------------------------------ P2P

    private fun serve(socket: Socket) = runCatching {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        try {
            while (true) {
                val head = ByteArray(24).also { input.readFully(it) }
                val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
                // Only the magic is checked; the header's 4-byte checksum is never verified. A
                // Bitcoin Core peer discards a message whose checksum fails.
                require(b.getInt(0) == MAGIC)
                val command = String(head, 4, 12).trimEnd('\u0000')
                val payload = ByteArray(b.getInt(16)).also { input.readFully(it) }
                val p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
                // Commands not listed, such as getcfheaders, getcfcheckpt or getaddr, get no
                // answer, where a Bitcoin Core node serving filters answers them. A received tx
                // goes into the mempool silently, without being relayed.
                when (command) {
                    "version" -> {
                        val v = ByteArrayOutputStream().apply {
                            // Services 1, 8 and 64 are NODE_NETWORK, NODE_WITNESS and
                            // NODE_COMPACT_FILTERS. Both network addresses are zeroed and the
                            // nonce is fixed at 7, where a real node picks a random one.
                            write(le32(70016)); write(le64(1L or 8L or 64L)); write(le64(System.currentTimeMillis() / 1000))
                            write(ByteArray(52)); write(le64(7)); writeVarInt(0); write(le32(tipHeight)); write(1)
                        }.toByteArray()
                        send(out, "version", v)
                        send(out, "verack", ByteArray(0))
                    }
                    "verack" -> connections += out
                    "ping" -> send(out, "pong", payload)
                    "getheaders" -> send(out, "headers", headersAfter(p))
                    "getcfilters" -> {
                        // The filter type byte is skipped, so basic filters are sent for any type.
                        // They run from the start height to the stop hash, or to the tip if that
                        // hash is not in this chain. There is no 1000-filter cap like Bitcoin
                        // Core's.
                        p.get()
                        val start = p.int
                        val stop = ByteArray(32).also { p.get(it) }
                        val list = synchronized(this) { (start..tipHeight).mapNotNull { h -> blockAt(h)?.let { h to it } } }
                        for ((_, blk) in list) {
                            val f = filter(blk)
                            send(out, "cfilter", ByteArrayOutputStream().apply {
                                write(0); write(blk.hash.value.toByteArray()); writeVarInt(f.size.toLong()); write(f)
                            }.toByteArray())
                            if (blk.hash.value.toByteArray().contentEquals(stop)) break
                        }
                    }
                    "getdata" -> repeat(readVarInt(p).toInt()) {
                        val type = p.int
                        val hash = ByteArray(32).also { p.get(it) }
                        synchronized(this) { blocks.firstOrNull { it.hash.value.toByteArray().contentEquals(hash) } }
                            ?.takeIf { type and 0xff == 2 }?.let { send(out, "block", Block.write(it)) }
                    }
                    "tx" -> runCatching { accept(Transaction.read(payload)) }
                }
            }
        } finally {
            connections -= out
            socket.close()
        }
    }

    private fun headersAfter(p: ByteBuffer): ByteArray = synchronized(this) {
        p.int
        val locator = List(readVarInt(p).toInt()) { ByteArray(32).also { h -> p.get(h) } }
        val hashes = blocks.map { it.hash.value.toByteArray() }
        val checkpoint = BlockHash(BlockId(CHECKPOINT_HASH)).value.toByteArray()
        // A locator matching nothing here gives headers starting just after the checkpoint, not
        // from genesis as a real node would. The stop hash is never read.
        val from = locator.firstNotNullOfOrNull { l ->
            if (l.contentEquals(checkpoint)) 0 else hashes.indexOfFirst { it.contentEquals(l) }.takeIf { it >= 0 }?.plus(1)
        } ?: 0
        val list = blocks.drop(from).take(2000)
        ByteArrayOutputStream().apply { writeVarInt(list.size.toLong()); list.forEach { write(BlockHeader.write(it.header)); write(0) } }.toByteArray()
    }

    /** The BIP 158 basic filter of [b]: its output scripts and the scripts its inputs spend. */
    private fun filter(b: Block): ByteArray {
        val spentScripts = synchronized(this) {
            b.tx.filter { !it.isCoinbase() }.flatMap { t -> t.txIn.mapNotNull { i -> scriptSpentBy(i.outPoint) } }
        }
        val items = (b.tx.flatMap { t -> t.txOut.map { it.publicKeyScript.toByteArray() } } + spentScripts)
            .filter { it.isNotEmpty() && it[0] != 0x6a.toByte() }.map { it.toHex() }.distinct().map { it.unhex() }
        val out = ByteArrayOutputStream().apply { writeVarInt(items.size.toLong()) }
        if (items.isEmpty()) return out.toByteArray()
        val k = ByteBuffer.wrap(b.hash.value.toByteArray(), 0, 16).order(ByteOrder.LITTLE_ENDIAN)
        val k0 = k.long; val k1 = k.long
        val f = BigInteger.valueOf(items.size.toLong()).multiply(BigInteger.valueOf(784931))
        val values = items.map { Gcs.hashToRange(Gcs.siphash(k0, k1, it), f) }.sorted()
        val bits = ArrayList<Boolean>()
        var last = 0L
        for (v in values) {
            val d = v - last; last = v
            repeat((d shr 19).toInt()) { bits += true }
            bits += false
            for (i in 18 downTo 0) bits += (d shr i) and 1L == 1L
        }
        bits.chunked(8).forEach { c -> out.write(c.foldIndexed(0) { i, acc, bit -> if (bit) acc or (0x80 shr i) else acc }) }
        return out.toByteArray()
    }

    /** The script of an output spent in the chain, looked up in the blocks that made it. */
    private fun scriptSpentBy(op: OutPoint): ByteArray? =
        blocks.firstNotNullOfOrNull { blk -> blk.tx.firstOrNull { it.txid == op.txid } }?.txOut?.getOrNull(op.index.toInt())?.publicKeyScript?.toByteArray()

    private fun send(out: OutputStream, command: String, payload: ByteArray) = synchronized(out) {
        out.write(le32(MAGIC)); out.write(command.toByteArray().copyOf(12)); out.write(le32(payload.size))
        out.write(Crypto.hash256(payload), 0, 4); out.write(payload); out.flush()
    }

    private fun le32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    private fun le64(v: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()
    private fun ByteArrayOutputStream.writeVarInt(v: Long) {
        if (v < 0xfd) write(v.toInt()) else { write(0xfd); write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()) }
    }
    private fun readVarInt(b: ByteBuffer): Long = when (val first = b.get().toInt() and 0xff) {
        0xfd -> b.short.toLong() and 0xffff
        0xfe -> b.int.toLong() and 0xffffffffL
        else -> first.toLong()
    }
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
    private fun String.unhex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
