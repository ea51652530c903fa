/*
 * Runs MeshEngine instances against each other with no radio. join connects two engines through a
 * pair of MeshLink objects whose sends are queued on the shared Clock. Each test advances that
 * clock with run so that announcements, acknowledgements and fragments flow. Seen records what
 * each engine reports, and frames keeps every byte array any link sent, so tests can check sizes,
 * packet types and that plain text never appears in a frame.
 */
package com.dalvitor.pyblock.data.mesh

import java.util.PriorityQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Engines joined by in-memory links, on one virtual clock. */
class MeshEngineTest {

    /**
     * A virtual MeshScheduler: tasks wait in a priority queue ordered by due time, then by post
     * order, and nothing runs until run is called.
     */
    private class Clock : MeshScheduler {
        private class Task(val at: Long, val seq: Long, val block: () -> Unit)
        var t = 1_700_000_000_000L
        private var seq = 0L
        private val q = PriorityQueue<Task>(compareBy<Task>({ it.at }, { it.seq }))
        override fun now() = t
        /**
         * Returns a closure that cancels the task by removing it from the queue; a task that
         * already ran is simply no longer there.
         */
        override fun post(delayMs: Long, block: () -> Unit): () -> Unit {
            val task = Task(t + delayMs, seq++, block)
            q.add(task)
            return { q.remove(task) }
        }
        fun run(ms: Long) {
            val end = t + ms
            // Tasks posted while running are picked up as well if they are due by end, and t never
            // moves backwards; afterwards t is set to end even if the queue emptied earlier.
            while (q.isNotEmpty() && q.peek().at <= end) { val n = q.poll(); t = maxOf(t, n.at); n.block() }
            t = end
        }
    }

    private class Seen : MeshListener {
        val peers = HashMap<String, MeshPeer>()
        val public = ArrayList<MeshChatMessage>()
        val private = ArrayList<MeshChatMessage>()
        val delivered = ArrayList<String>()
        /**
         * Replaces the whole map with the latest list, keyed by peerID.
         */
        override fun onPeersChanged(peers: List<MeshPeer>) { this.peers.clear(); peers.forEach { this.peers[it.peerID] = it } }
        override fun onPublicMessage(m: MeshChatMessage) { public += m }
        override fun onPrivateMessage(peerID: String, m: MeshChatMessage) { private += m }
        override fun onDelivered(peerID: String, messageID: String) { delivered += messageID }
    }

    private val clock = Clock()
    private val frames = ArrayList<ByteArray>()

    private inner class Node(nick: String) {
        val seen = Seen()
        val id = MeshIdentity.random()
        val engine = MeshEngine(id, nick, clock, seen)
    }

    /** A two-way in-memory link; each frame lands one virtual millisecond later. */
    private fun join(a: Node, b: Node, limit: Int = 512) {
        fun end(id: String, to: () -> Pair<MeshEngine, String>) = object : MeshLink {
            override val id = id
            override val writeLimit = limit
            override fun send(data: ByteArray) {
                frames += data
                // Delivery is posted 1 ms ahead and hands the frame to the other engine under the
                // id of that engine's own end of the link.
                clock.post(1) { val (e, l) = to(); e.onFrame(l, data) }
            }
            override fun close() {}
        }
        // The two ends carry different ids: p: on a's side and c: on b's.
        val ab = "p:${a.id.peerID}-${b.id.peerID}"
        val ba = "c:${b.id.peerID}-${a.id.peerID}"
        a.engine.linkUp(end(ab) { b.engine to ba })
        b.engine.linkUp(end(ba) { a.engine to ab })
    }

    /**
     * ISO-8859-1 maps each byte to one char, so ASCII text is found byte for byte in a raw frame.
     */
    private fun ByteArray.holds(s: String) = String(this, Charsets.ISO_8859_1).contains(s)

    @Test
    fun roomAndSealedPrivateLinesCrossARelayAndAreAcknowledged() {
        val ann = Node("ann"); val mid = Node("mid"); val bob = Node("bob")
        join(ann, mid); join(mid, bob)
        // One announce period plus a second lets announcements travel over both hops.
        clock.run(MeshEngine.ANNOUNCE_MS + 1_000)
        val annAtBob = bob.seen.peers.getValue(ann.id.peerID)
        assertEquals("ann", annAtBob.nickname)
        // Heard through mid only.
        assertEquals(false, annAtBob.isConnected)
        assertTrue(bob.seen.peers.getValue(mid.id.peerID).isConnected)

        ann.engine.sendPublic("hello room")
        clock.run(1_000)
        assertEquals(listOf("ann" to "hello room"), bob.seen.public.map { it.senderNickname to it.content })
        assertEquals(listOf("hello room"), mid.seen.public.map { it.content })

        assertTrue(ann.engine.sendPrivate(bob.id.peerID, "M1", "meet at the well"))
        clock.run(1_000)
        assertEquals(listOf("M1" to "meet at the well"), bob.seen.private.map { it.id to it.content })
        assertEquals(ann.id.peerID, bob.seen.private.single().senderPeerID)
        assertEquals(listOf("M1"), ann.seen.delivered)
        // The relay carried the line but never saw it.
        assertTrue(mid.seen.private.isEmpty())
        assertTrue(frames.none { it.holds("meet at the well") })
        assertEquals(bob.engine.sessionFingerprint(ann.id.peerID), ann.id.fingerprint)
    }

    @Test
    fun framesOverTheLinkLimitAreFragmentedAndReassembled() {
        val ann = Node("ann"); val bob = Node("bob")
        join(ann, bob, limit = 185)
        // Long private text needs the peer's capabilities, which come with the session.
        ann.engine.ensureSession(bob.id.peerID)
        clock.run(1_000)
        // Deterministic filler: the character at (i*7919 + i/3) mod 36. So i = 0 gives 'a', and i
        // = 1 gives 7919 mod 36 = 35, which is '9'.
        val text = (0 until 1_500).map { "abcdefghijklmnopqrstuvwxyz0123456789"[(it * 7919 + it / 3) % 36] }.joinToString("")
        ann.engine.sendPublic(text)
        val long = text.take(1_000)
        assertTrue(ann.engine.sendPrivate(bob.id.peerID, "L1", long))
        clock.run(1_000)
        assertEquals(listOf(text), bob.seen.public.map { it.content })
        assertEquals(listOf(long), bob.seen.private.map { it.content })
        assertEquals(listOf("L1"), ann.seen.delivered)
        assertTrue(frames.all { it.size <= 185 })
        // With a 185-byte limit, the 1,500- and 1,000-character texts must go out as more than 8
        // FRAGMENT packets.
        assertTrue(frames.count { MeshPacket.decode(it)?.type == MeshType.FRAGMENT } > 8)
    }

    @Test
    fun aBlockedPeersLinesAreDropped() {
        val ann = Node("ann"); val bob = Node("bob")
        join(ann, bob)
        clock.run(1_000)
        assertTrue(ann.id.peerID in bob.seen.peers)
        // The fingerprint is passed upper-cased, and ann still drops out of the peer list at once.
        bob.engine.setBlockedFingerprints(setOf(ann.id.fingerprint.uppercase()))
        assertTrue(ann.id.peerID !in bob.seen.peers)
        ann.engine.sendPublic("still here")
        ann.engine.sendPrivate(bob.id.peerID, "B1", "let me in")
        // A full announce period passes, to show that a later announcement does not bring ann
        // back.
        clock.run(MeshEngine.ANNOUNCE_MS + 1_000)
        assertTrue(bob.seen.public.isEmpty())
        assertTrue(bob.seen.private.isEmpty())
        assertTrue(ann.seen.delivered.isEmpty())
        assertTrue(ann.id.peerID !in bob.seen.peers)
    }
}
