/*
 * Stand-in for the compact block filter light client (BIP 157/158) inside the native wallet library `bdkffi`
 * (see UniffiLib.kt): a node that finds peers through the network's DNS seeds, speaks the bitcoin P2P protocol to
 * one of them (version, headers, cfilters, blocks, tx), checks the header chain from a checkpoint, matches the
 * wallet's script against each block's filter, fetches the matching blocks and hands the wallet's transactions to
 * its client as updates. It broadcasts the client's transactions to the peer.
 */
package org.pelrador

import fr.acinq.bitcoin.Block as KBlock
import fr.acinq.bitcoin.BlockHeader
import fr.acinq.bitcoin.Crypto
import fr.acinq.bitcoin.OutPoint as KOutPoint
import fr.acinq.bitcoin.Transaction as KTransaction
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A builder's settings. */
internal data class CbfBuilderS(val dataDir: String? = null, val scanType: ScanType = ScanType.Sync)

/** A pending result of an async call: the client's side of the library's futures. */
internal class FutureS(val future: CompletableFuture<Any?>)

/** The node: run() works on the calling thread; its client reads the queues. */
internal class CbfNodeS(val wallet: WalletS, val scanType: ScanType) {
    val infos = LinkedBlockingQueue<Info>()
    val warnings = LinkedBlockingQueue<Warning>()
    val updates = LinkedBlockingQueue<UpdateS>()
    private val outgoing = LinkedBlockingQueue<Pair<KTransaction, CompletableFuture<Any?>>>()
    @Volatile var running = true

    private val magic: Int
    private val port: Int
    private val seeds: List<String>

    init {
        when (wallet.network) {
            Network.BITCOIN -> { magic = 0xd9b4bef9.toInt(); port = 8333; seeds = listOf("seed.bitcoin.sipa.be", "dnsseed.bluematt.me", "seed.bitcoinstats.com") }
            Network.SIGNET -> { magic = 0x40cf030a; port = 38333; seeds = listOf("seed.signet.bitcoin.sprovoost.nl") }
            Network.REGTEST -> { magic = 0xdab5bffa.toInt(); port = 18444; seeds = emptyList() }
            else -> { magic = 0x0709110b; port = 18333; seeds = listOf("testnet-seed.bitcoin.jonasschnelli.ch") }
        }
    }

    // The header chain from the start checkpoint: hashes (internal order) and headers by height.
    private var baseHeight = 0
    private val hashes = ArrayList<ByteArray>()
    private val headers = ArrayList<BlockHeader?>()
    private var scannedTo = 0
    private val tipHeight get() = baseHeight + hashes.size - 1

    /** Queues [tx] for the peer; the future completes once it is sent. */
    fun broadcast(tx: KTransaction): CompletableFuture<Any?> = CompletableFuture<Any?>().also { outgoing.put(tx to it) }

    fun run() {
        val (h, hash) = when (val s = scanType) {
            is ScanType.Recovery -> s.checkpoint.height.toInt() to s.checkpoint.hash.toString()
            is ScanType.Sync -> wallet.tipHeight to wallet.tipHash.reversedArray().toHex()
        }
        baseHeight = h
        hashes += hash.unhex().reversedArray()
        headers += null
        scannedTo = h
        var connectedOnce = false
        while (running) {
            val peer = seeds.flatMap { s -> runCatching { InetAddress.getAllByName(s).toList() }.getOrDefault(emptyList()) }
                .firstNotNullOfOrNull { a -> runCatching { Socket().also { it.connect(InetSocketAddress(a, port), 5000) } }.getOrNull() }
            if (peer == null) {
                warnings.put(if (connectedOnce) Warning.CouldNotConnect else Warning.NeedConnections)
                sleep(2000)
                continue
            }
            connectedOnce = true
            runCatching { session(peer) }.onFailure { if (running) warnings.put(Warning.UnexpectedSyncError(it.toString())) }
            runCatching { peer.close() }
        }
        for ((_, f) in outgoing) f.completeExceptionally(CbfException.NodeStopped())
    }

    private fun sleep(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (running && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    private class Msg(val command: String, val payload: ByteArray)

    private fun session(socket: Socket) {
        val out = socket.getOutputStream()
        val inbox = LinkedBlockingQueue<Msg>()
        val reader = Thread {
            runCatching { val input = DataInputStream(socket.getInputStream()); while (true) inbox.put(read(input)) }
            inbox.put(Msg("", ByteArray(0)))
        }.apply { isDaemon = true; start() }
        fun next(timeoutMs: Long = 30_000): Msg {
            while (running) {
                val m = inbox.poll(minOf(timeoutMs, 200), TimeUnit.MILLISECONDS) ?: continue
                if (m.command == "") throw IllegalStateException("peer closed the connection")
                if (m.command == "ping") { send(out, "pong", m.payload); continue }
                return m
            }
            throw IllegalStateException("stopped")
        }
        fun await(command: String): Msg {
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) { val m = next(); if (m.command == command) return m }
            warnings.put(Warning.PeerTimedOut)
            throw IllegalStateException("no $command from peer")
        }
        send(out, "version", version())
        val theirs = await("version")
        if (ByteBuffer.wrap(theirs.payload, 4, 8).order(ByteOrder.LITTLE_ENDIAN).long and (1L shl 6) == 0L) {
            warnings.put(Warning.NoCompactFilters)
            throw IllegalStateException("peer serves no compact filters")
        }
        send(out, "verack", ByteArray(0))
        await("verack")
        infos.put(Info.SuccessfulHandshake)
        infos.put(Info.ConnectionsMet)
        var syncNeeded = true
        while (running) {
            if (syncNeeded) { sync(out, ::await); syncNeeded = false }
            outgoing.poll()?.let { (tx, f) -> send(out, "tx", KTransaction.write(tx)); f.complete(tx) }
            val m = inbox.poll(100, TimeUnit.MILLISECONDS) ?: continue
            when (m.command) {
                "" -> throw IllegalStateException("peer closed the connection")
                "ping" -> send(out, "pong", m.payload)
                "inv", "headers" -> syncNeeded = true
            }
        }
        reader.interrupt()
    }

    /** Brings the header chain to the peer's tip, scans the new blocks' filters and hands over an update. */
    private fun sync(out: OutputStream, await: (String) -> Msg) {
        while (true) {
            val locator = ByteArrayOutputStream().apply {
                write(le32(70016)); writeVarInt(1); write(hashes.last()); write(ByteArray(32))
            }.toByteArray()
            send(out, "getheaders", locator)
            val buf = ByteBuffer.wrap(await("headers").payload).order(ByteOrder.LITTLE_ENDIAN)
            val n = readVarInt(buf).toInt()
            repeat(n) {
                val raw = ByteArray(80).also { buf.get(it) }
                readVarInt(buf)
                val header = BlockHeader.read(raw)
                // Each header must extend the chain and carry the work its bits claim.
                if (!header.hashPreviousBlock.value.toByteArray().contentEquals(hashes.last()) || !BlockHeader.checkProofOfWork(header)) {
                    warnings.put(Warning.UnexpectedSyncError("invalid header at height ${tipHeight + 1}"))
                    throw IllegalStateException("invalid header")
                }
                hashes += header.hash.value.toByteArray()
                headers += header
            }
            infos.put(Info.Progress(tipHeight.toUInt(), if (tipHeight == scannedTo) 100f else 0f))
            if (n < 2000) break
        }
        if (tipHeight <= scannedTo) { updates.put(UpdateS(tipHeight, hashes.last(), emptyList())); return }
        val found = ArrayList<Pair<KTransaction, AnchorS?>>()
        val from = scannedTo + 1
        var start = from
        while (start <= tipHeight) {
            val stop = minOf(start + 999, tipHeight)
            // Filters are taken as the peer sends them: no getcfheaders request builds a
            // filter-header chain to check them against, unlike a BIP 157 client such as the
            // library's node, which verifies each filter against that chain before matching it.
            send(out, "getcfilters", ByteArrayOutputStream().apply { write(0); write(le32(start)); write(hashOf(stop)) }.toByteArray())
            // Every filter of the batch is read before a block is fetched: fetch() skips what comes between.
            val matched = ArrayList<Int>()
            for (height in start..stop) {
                val b = ByteBuffer.wrap(await("cfilter").payload).order(ByteOrder.LITTLE_ENDIAN)
                b.get()
                val blockHash = ByteArray(32).also { b.get(it) }
                if (!blockHash.contentEquals(hashOf(height))) throw IllegalStateException("filter for an unknown block")
                val filter = ByteArray(readVarInt(b).toInt()).also { b.get(it) }
                if (Gcs.matchAny(filter, blockHash, listOf(wallet.script))) matched += height
                infos.put(Info.Progress(tipHeight.toUInt(), 100f * (height - from + 1) / (tipHeight - from + 1)))
            }
            for (height in matched) found += fetch(out, await, height)
            start = stop + 1
        }
        scannedTo = tipHeight
        updates.put(UpdateS(tipHeight, hashes.last(), found))
    }

    /** The wallet's transactions in the block at [height]: those paying its script or spending its outputs. */
    private fun fetch(out: OutputStream, await: (String) -> Msg, height: Int): List<Pair<KTransaction, AnchorS?>> {
        send(out, "getdata", ByteArrayOutputStream().apply { writeVarInt(1); write(le32(0x40000002)); write(hashOf(height)) }.toByteArray())
        val block = KBlock.read(await("block").payload)
        if (!block.hash.value.toByteArray().contentEquals(hashOf(height))) throw IllegalStateException("unexpected block")
        infos.put(Info.BlockReceived(block.blockId.toString()))
        val anchor = AnchorS(height, hashOf(height), block.header.time)
        val ours = HashSet<KOutPoint>(wallet.outputs().map { KOutPoint(it.first.tx, it.second.toLong()) })
        return block.tx.filter { tx ->
            val pays = tx.txOut.any { it.publicKeyScript.contentEquals(wallet.script) }
            val spends = tx.txIn.any { it.outPoint in ours }
            if (pays) tx.txOut.indices.filter { tx.txOut[it].publicKeyScript.contentEquals(wallet.script) }.forEach { ours += KOutPoint(tx, it.toLong()) }
            pays || spends
        }.map { it to anchor }
    }

    private fun hashOf(height: Int) = hashes[height - baseHeight]

    private fun version(): ByteArray = ByteArrayOutputStream().apply {
        write(le32(70016)); write(le64(0)); write(le64(System.currentTimeMillis() / 1000))
        write(ByteArray(26)); write(ByteArray(26)); write(le64(System.nanoTime()))
        val agent = "/bdk-kyoto:0.1/".toByteArray(); writeVarInt(agent.size.toLong()); write(agent)
        write(le32(tipHeight)); write(0)
    }.toByteArray()

    private fun send(out: OutputStream, command: String, payload: ByteArray) = synchronized(out) {
        out.write(le32(magic))
        out.write(command.toByteArray().copyOf(12))
        out.write(le32(payload.size))
        out.write(Crypto.hash256(payload), 0, 4)
        out.write(payload)
        out.flush()
    }

    private fun read(input: DataInputStream): Msg {
        val head = ByteArray(24).also { input.readFully(it) }
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getInt(0) != magic) throw IllegalStateException("wrong network magic")
        val command = String(head, 4, 12).trimEnd('\u0000')
        val payload = ByteArray(b.getInt(16)).also { input.readFully(it) }
        if (!Crypto.hash256(payload).copyOf(4).contentEquals(head.copyOfRange(20, 24))) throw IllegalStateException("bad checksum")
        return Msg(command, payload)
    }
}

private fun le32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
private fun le64(v: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()

private fun ByteArrayOutputStream.writeVarInt(v: Long) = when {
    v < 0xfd -> write(v.toInt())
    v <= 0xffff -> { write(0xfd); write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array()) }
    else -> { write(0xfe); write(le32(v.toInt())) }
}

private fun readVarInt(b: ByteBuffer): Long = when (val first = b.get().toInt() and 0xff) {
    0xfd -> b.short.toLong() and 0xffff
    0xfe -> b.int.toLong() and 0xffffffffL
    0xff -> b.long
    else -> first.toLong()
}

/** BIP 158 basic filters: Golomb-coded sets of SipHash-2-4 values, P = 19, M = 784931. */
internal object Gcs {
    private const val P = 19
    private const val M = 784931L

    /** True when one of [scripts] is in [filter] of the block with hash [blockHash] (internal order). */
    fun matchAny(filter: ByteArray, blockHash: ByteArray, scripts: List<ByteArray>): Boolean {
        val b = ByteBuffer.wrap(filter).order(ByteOrder.LITTLE_ENDIAN)
        val n = readVarInt(b)
        if (n == 0L) return false
        val k = ByteBuffer.wrap(blockHash, 0, 16).order(ByteOrder.LITTLE_ENDIAN)
        val k0 = k.long; val k1 = k.long
        val f = BigInteger.valueOf(n).multiply(BigInteger.valueOf(M))
        val targets = scripts.map { hashToRange(siphash(k0, k1, it), f) }.sorted()
        val bits = BitReader(filter, b.position())
        var value = 0L
        var t = 0
        repeat(n.toInt()) {
            var q = 0L
            while (bits.bit() == 1) q++
            value += (q shl P) or bits.bits(P)
            while (t < targets.size && targets[t] < value) t++
            if (t < targets.size && targets[t] == value) return true
        }
        return false
    }

    /** Maps a 64-bit hash onto [0, f) as BIP 158 does: (hash * f) >> 64. */
    fun hashToRange(hash: Long, f: BigInteger): Long =
        BigInteger(1, ByteBuffer.allocate(8).putLong(hash).array()).multiply(f).shiftRight(64).toLong()

    private class BitReader(val data: ByteArray, var pos: Int) {
        private var bit = 0
        fun bit(): Int {
            val v = (data[pos].toInt() shr (7 - bit)) and 1
            if (++bit == 8) { bit = 0; pos++ }
            return v
        }
        fun bits(n: Int): Long { var v = 0L; repeat(n) { v = (v shl 1) or bit().toLong() }; return v }
    }

    /** SipHash-2-4 of [data] under the key (k0, k1). */
    fun siphash(k0: Long, k1: Long, data: ByteArray): Long {
        var v0 = 0x736f6d6570736575L xor k0
        var v1 = 0x646f72616e646f6dL xor k1
        var v2 = 0x6c7967656e657261L xor k0
        var v3 = 0x7465646279746573L xor k1
        fun round() {
            v0 += v1; v1 = java.lang.Long.rotateLeft(v1, 13); v1 = v1 xor v0; v0 = java.lang.Long.rotateLeft(v0, 32)
            v2 += v3; v3 = java.lang.Long.rotateLeft(v3, 16); v3 = v3 xor v2
            v0 += v3; v3 = java.lang.Long.rotateLeft(v3, 21); v3 = v3 xor v0
            v2 += v1; v1 = java.lang.Long.rotateLeft(v1, 17); v1 = v1 xor v2; v2 = java.lang.Long.rotateLeft(v2, 32)
        }
        val end = data.size - data.size % 8
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        var i = 0
        while (i < end) { val m = b.getLong(i); v3 = v3 xor m; round(); round(); v0 = v0 xor m; i += 8 }
        var last = (data.size.toLong() and 0xff) shl 56
        for (j in 0 until data.size % 8) last = last or ((data[end + j].toLong() and 0xff) shl (8 * j))
        v3 = v3 xor last; round(); round(); v0 = v0 xor last
        v2 = v2 xor 0xff
        round(); round(); round(); round()
        return v0 xor v1 xor v2 xor v3
    }
}
