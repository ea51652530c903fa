package com.dalvitor.pyblock.data.mesh

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.UUID

/**
 * The mesh protocol over any set of [MeshLink]s: signed announces and public lines flooded with a
 * hop budget, Noise XX sessions per peer for private lines, receipts, capabilities, prekeys and the
 * typed payloads of the courier, bridge, DM wrap, chain hint and control lanes. Frames larger than
 * a link's write limit go out as fragments and are reassembled on arrival; relayed traffic passes
 * the [MeshHardening] filters and budgets.
 *
 * Not thread-safe: every call, link callback and scheduled task must run on one thread (the mesh
 * handler); the engine owns no threads or timers of its own ([MeshScheduler]).
 */
class MeshEngine(
    private val identity: MeshIdentity,
    nickname: String,
    private val scheduler: MeshScheduler,
    private val listener: MeshListener,
    private val trust: MeshTrustStore = MemoryMeshTrustStore(),
    /** Our capability bits, sent to each peer once a session stands. */
    private val caps: () -> Long = { MeshM1.OUR_CAPS },
    /** Our signed prekey body, or null while there is none. */
    private val prekey: () -> ByteArray? = { null },
) {
    /** Figures for the status sheet. */
    data class Stats(val relaysWaiting: Int, val relayBytes: Int, val links: Int, val rekeys: Int)

    private class Peer(
        val peerID: String,
        var nickname: String,
        val noiseKey: ByteArray,
        var signingKey: ByteArray,
        var lastSeen: Long,
        var provenAt: Long,
    ) {
        val fingerprint: String = MeshCrypto.sha256(noiseKey).toHex()
    }

    private class Relay(val from: String, val packet: MeshPacket, val bytes: Int)

    val myPeerID: String = identity.peerID
    private val myId: ByteArray = myPeerID.hexToBytes()!!
    private var nick = nickname
    private var stopped = false

    private val links = LinkedHashMap<String, MeshLink>()
    private val linkPeer = HashMap<String, String>()
    private val linkRx = HashMap<String, Long>()
    private val everBound = HashSet<String>()
    private val peers = LinkedHashMap<String, Peer>()
    private val peerCaps = HashMap<String, Long>()
    private var blocked: Set<String> = emptySet()

    private val sessions = NoiseSessionManager(identity.noisePrivate, myPeerID, scheduler::now)
    private val established = HashSet<String>()
    private val lastRekey = HashMap<String, Long>()
    private var rekeys = 0

    // Typed payloads waiting for a session with their peer.
    private val pending = HashMap<String, ArrayDeque<ByteArray>>()

    private val seen = LinkedHashMap<String, Long>()
    private val assembler = MeshFragmentAssembler(MeshEvict.FRAGMENT_ASSEMBLIES, MeshEvict.FRAGMENT_ASSEMBLIES_PER_LINK)
    private val flood = MeshFloodControl()
    private val budget = MeshHardening.RelayBudget()
    private val relays = ArrayDeque<Relay>()
    private var relayDrain: (() -> Unit)? = null
    private val rng = SecureRandom()

    private var cancelTick: (() -> Unit)? = null
    private var cancelAnnounce: (() -> Unit)? = null

    init {
        cancelTick = scheduler.post(TICK_MS) { tick() }
        cancelAnnounce = scheduler.post(ANNOUNCE_MS) { announceLoop() }
    }

    // ---- links ----

    val linkCount: Int get() = links.size

    /** A link came up: introduce ourselves on it. */
    fun linkUp(link: MeshLink) {
        if (stopped) return
        links[link.id] = link
        linkRx[link.id] = scheduler.now()
        announcePacket()?.let { transmit(link, it) }
    }

    fun linkDown(id: String) {
        links.remove(id); linkRx.remove(id)
        val peer = linkPeer.remove(id) ?: return
        if (peer !in linkPeer.values) publishPeers()
    }

    /** Whether a direct announce has tied this link to a peer. */
    fun isLinkBound(id: String): Boolean = id in linkPeer

    fun noteLinkRssi(linkId: String, rssi: Int) {
        linkPeer[linkId]?.let { listener.onReach(it, null, rssi) }
    }

    /** A whole frame from a link that delivers byte streams. */
    fun onFrame(linkId: String, frame: ByteArray) {
        val p = MeshPacket.decode(frame) ?: return
        onPacket(linkId, p, frame)
    }

    /** A decoded packet and the frame it came in. */
    fun onPacket(linkId: String, packet: MeshPacket, body: ByteArray) {
        if (stopped) return
        linkRx[linkId] = scheduler.now()
        handle(linkId, packet, body.size, relay = true)
    }

    // ---- our own traffic ----

    fun setNickname(nickname: String) {
        nick = nickname
        announcePacket()?.let { send(it) }
    }

    fun setBlockedFingerprints(fps: Set<String>) {
        blocked = fps.map { it.lowercase() }.toSet()
        val gone = peers.values.filter { it.fingerprint in blocked }.map { it.peerID }
        for (id in gone) { peers.remove(id); sessions.remove(id); established.remove(id); pending.remove(id) }
        if (gone.isNotEmpty()) publishPeers()
    }

    /** Signs and floods a public line; returns it as our own timeline entry. */
    fun sendPublic(text: String): MeshChatMessage? {
        if (stopped) return null
        val id = UUID.randomUUID().toString().uppercase()
        val now = scheduler.now()
        val p = signed(MeshPacket(MeshType.MESSAGE, myId, null, now, publicEncode(id, text), null, MESSAGE_TTL))
            ?: return null
        remember(MeshM2.packetId(p).toHex())
        send(p)
        return MeshChatMessage(id, myPeerID, nick, text, now, mine = true)
    }

    /**
     * Seals a private line to [peerID], as a long body where the peer handles one. False when it
     * can't be encoded; otherwise it goes out now or once the session stands.
     */
    fun sendPrivate(peerID: String, messageID: String, text: String): Boolean {
        val long = MeshM1.usesLong(text.toByteArray().size, MeshM1.hasLongText(peerCaps[peerID]))
        val typed = if (long) MeshM1.longEncode(messageID, text)
        else MeshPrivateMessage(messageID, text).encode()?.let { NoisePayloadType.typed(NoisePayloadType.PRIVATE_MESSAGE, it) }
        return typed != null && sendTyped(peerID, typed)
    }

    fun sendReadReceipt(peerID: String, messageID: String) {
        sendTyped(peerID, NoisePayloadType.typed(NoisePayloadType.READ_RECEIPT, messageID.toByteArray()))
    }

    fun sendControl(peerID: String, text: String) {
        val b = text.toByteArray()
        if (b.size <= NoisePayloadType.PYBLOCK_CONTROL_MAX) sendTyped(peerID, NoisePayloadType.typed(NoisePayloadType.PYBLOCK_CONTROL, b))
    }

    /** A typed payload of the courier, bridge, DM wrap or chain lane, sealed to [peerID]. */
    fun sendCourier(peerID: String, typed: ByteArray) {
        sendTyped(peerID, typed)
    }

    /** Sends our current prekey to every peer we hold a session with. */
    fun refreshPrekey() {
        val body = prekey() ?: return
        for (peer in established.toList()) sendTyped(peer, NoisePayloadType.typed(NoisePayloadType.MESH_PREKEY, body))
    }

    /** Sends our capability bits again to every peer we hold a session with. */
    fun refreshCaps() {
        for (peer in established.toList()) sendTyped(peer, MeshM1.capsEncode(caps()))
    }

    /** Starts a handshake with [peerID] unless a session stands or is under way. */
    fun ensureSession(peerID: String) {
        if (stopped || sessions.isEstablished(peerID) || peerID.isBlocked()) return
        sessions.initiate(peerID)?.let { sendHandshake(peerID, it) }
    }

    // ---- sessions, read by Mesh ----

    fun isDirectSession(peerID: String): Boolean = peerID in linkPeer.values && sessions.isEstablished(peerID)

    fun remoteStatic(peerID: String): ByteArray? = sessions.remoteStatic(peerID)

    /** The Noise handshake hash of the standing session, for channel binding. */
    fun sessionHash(peerID: String): ByteArray? =
        sessions.session(peerID)?.takeIf { it.isEstablished }?.handshakeHash

    /** The fingerprint the standing session authenticated. */
    fun sessionFingerprint(peerID: String): String? = remoteStatic(peerID)?.let { MeshCrypto.sha256(it).toHex() }

    fun stats(): Stats = Stats(relays.size, relays.sumOf { it.bytes }, links.size, rekeys)

    /** Stops all work; unless [silent], peers are told we leave. */
    fun stop(silent: Boolean) {
        if (stopped) return
        if (!silent) signed(MeshPacket(MeshType.LEAVE, myId, null, scheduler.now(), ByteArray(0), null, 1))?.let { send(it) }
        stopped = true
        cancelTick?.invoke(); cancelAnnounce?.invoke(); relayDrain?.invoke()
        sessions.clear(); established.clear(); pending.clear(); relays.clear()
        links.clear(); linkPeer.clear(); peers.clear(); assembler.clear(); flood.clear(); budget.clear()
    }

    // ---- inbound ----

    private fun handle(linkId: String, p: MeshPacket, size: Int, relay: Boolean) {
        if (p.senderID.contentEquals(myId)) return
        if (!remember(MeshM2.packetId(p).toHex())) return
        val sender = p.senderHex
        if (sender.isBlocked()) return
        val forMe = p.recipientID?.contentEquals(myId) == true
        when (p.type) {
            MeshType.ANNOUNCE -> onAnnounce(linkId, p)
            MeshType.MESSAGE -> if (p.isBroadcast) onPublic(p)
            MeshType.LEAVE -> onLeave(p)
            MeshType.NOISE_HANDSHAKE -> if (forMe) onHandshake(linkId, p)
            MeshType.NOISE_ENCRYPTED -> if (forMe) onEncrypted(p)
            MeshType.FRAGMENT -> if (forMe || p.isBroadcast) onFragment(linkId, p)
        }
        if (relay && !forMe) relay(linkId, p, size)
    }

    private fun onAnnounce(linkId: String, p: MeshPacket) {
        val a = announceDecode(p.payload) ?: return
        val (name, noiseKey, signingKey) = a
        if (MeshCrypto.peerId(noiseKey) != p.senderHex || !verify(p, signingKey)) return
        val fp = MeshCrypto.sha256(noiseKey).toHex()
        if (fp in blocked) return
        // A signing key other than the one pinned for this fingerprint is an impostor.
        val pinned = trust.get(fp)
        if (pinned != null && !pinned.contentEquals(signingKey)) return
        if (pinned == null) runCatching { trust.put(fp, signingKey) }
        val now = scheduler.now()
        val peer = peers.getOrPut(p.senderHex) { Peer(p.senderHex, name, noiseKey, signingKey, now, now) }
        peer.nickname = name; peer.signingKey = signingKey; peer.lastSeen = now; peer.provenAt = now
        val hops = maxOf(0, ANNOUNCE_TTL - p.ttl)
        if (hops == 0) bind(linkId, peer.peerID)
        listener.onReach(peer.peerID, hops, null)
        publishPeers()
    }

    private fun bind(linkId: String, peerID: String) {
        if (linkPeer[linkId] == peerID || linkId !in links) return
        val now = scheduler.now()
        // An older link to the same peer that has gone quiet gives way to this one.
        for ((other, id) in linkPeer.toList()) {
            if (id == peerID && MeshM1.linkStale(now - (linkRx[other] ?: 0L))) links[other]?.close()
        }
        val wasDirect = peerID in linkPeer.values
        linkPeer[linkId] = peerID
        if (!everBound.add(peerID) && !wasDirect) listener.onRelinked(peerID)
    }

    private fun onPublic(p: MeshPacket) {
        val peer = peers[p.senderHex] ?: return
        if (!verify(p, peer.signingKey)) return
        val (id, text) = publicDecode(p.payload) ?: return
        listener.onPublicMessage(MeshChatMessage(id, peer.peerID, peer.nickname, text, p.timestamp, mine = false))
    }

    private fun onLeave(p: MeshPacket) {
        val peer = peers[p.senderHex] ?: return
        if (!verify(p, peer.signingKey)) return
        peers.remove(peer.peerID)
        linkPeer.entries.removeAll { it.value == peer.peerID }
        publishPeers()
    }

    private fun onHandshake(linkId: String, p: MeshPacket) {
        val peer = p.senderHex
        val cls = if (peer in peers) MeshHardening.Inbound.KNOWN else MeshHardening.Inbound.UNKNOWN
        val r = try {
            sessions.handleIncoming(peer, p.payload, cls, linkId)
        } catch (_: NoiseException) {
            return
        }
        r.response?.let { sendHandshake(peer, it) }
        if (r.established) onEstablished(peer)
    }

    private fun onEstablished(peer: String) {
        established.add(peer)
        val static = sessions.remoteStatic(peer) ?: return
        listener.onPeerKey(peer, MeshCrypto.sha256(static).toHex(), static)
        listener.onSessionEstablished(peer)
        sendTyped(peer, MeshM1.capsEncode(caps()))
        prekey()?.let { sendTyped(peer, NoisePayloadType.typed(NoisePayloadType.MESH_PREKEY, it)) }
        pending.remove(peer)?.forEach { sendTyped(peer, it) }
    }

    private fun onEncrypted(p: MeshPacket) {
        val peer = p.senderHex
        val plain = try {
            sessions.decrypt(peer, p.payload)
        } catch (e: NoiseException) {
            // Traffic for a session we no longer hold: offer a fresh one.
            if (e !is NoiseDropException && !sessions.hasSession(peer)) {
                sessions.initiate(peer, reactive = true)?.let { sendHandshake(peer, it) }
            }
            return
        }
        if (plain.isEmpty()) return
        val fp = sessionFingerprint(peer) ?: return
        val body = plain.copyOfRange(1, plain.size)
        when (plain[0].toInt() and 0xFF) {
            NoisePayloadType.PRIVATE_MESSAGE -> MeshPrivateMessage.decode(body)?.let { deliverPrivate(peer, it.messageID, it.content, p.timestamp) }
            NoisePayloadType.LONG_TEXT -> MeshM1.longDecode(plain)?.let { (id, text) -> deliverPrivate(peer, id, text, p.timestamp) }
            NoisePayloadType.DELIVERED -> utf8OrNull(body)?.let { listener.onDelivered(peer, it) }
            NoisePayloadType.READ_RECEIPT -> utf8OrNull(body)?.let { listener.onRead(peer, it) }
            NoisePayloadType.CAPABILITIES -> MeshM1.capsDecode(body)?.let { peerCaps[peer] = it; listener.onCapabilities(peer, fp, it) }
            NoisePayloadType.MESH_PREKEY -> {
                val static = sessions.remoteStatic(peer) ?: return
                val signing = peers[peer]?.signingKey ?: return
                MeshM2.prekeyAccept(body, static, signing, Math.floorDiv(scheduler.now(), 1000L))
                    ?.let { listener.onPrekey(peer, fp, static, it) }
            }
            NoisePayloadType.COURIER -> MeshM2.courierDecode(plain)?.let { listener.onCourier(peer, fp, it) }
            NoisePayloadType.BRIDGE -> listener.onBridge(peer, fp, plain)
            NoisePayloadType.DM_WRAP -> listener.onDmWrap(peer, fp, plain)
            NoisePayloadType.CHAIN_HEIGHT -> listener.onChainHeight(peer, fp, plain)
            NoisePayloadType.PYBLOCK_CONTROL -> utf8OrNull(body)?.let { listener.onControl(peer, it) }
        }
    }

    private fun deliverPrivate(peer: String, id: String, text: String, at: Long) {
        val name = peers[peer]?.nickname ?: peer.take(8)
        listener.onPrivateMessage(peer, MeshChatMessage(id, peer, name, text, at, mine = false))
        sendTyped(peer, NoisePayloadType.typed(NoisePayloadType.DELIVERED, id.toByteArray()))
    }

    private fun onFragment(linkId: String, p: MeshPacket) {
        val h = MeshFragmentHeader.parse(p) ?: return
        val r = assembler.append(h, scheduler.now(), linkId) as? MeshFragmentAssembler.Result.Complete ?: return
        val inner = MeshPacket.decode(r.data) ?: return
        // The fragments were relayed one by one, so the whole packet is not relayed again.
        handle(linkId, inner, r.data.size, relay = false)
    }

    // ---- relaying ----

    private fun relay(from: String, p: MeshPacket, size: Int) {
        if (p.ttl <= 1 || links.size < 2) return
        val frag = if (p.type == MeshType.FRAGMENT) MeshFragmentHeader.parse(p) else null
        val signerKnown = peers.containsKey(p.senderHex)
        if (!MeshHardening.relayTypeOk(p.type, size, signerKnown, frag?.originalType, frag?.total)) return
        val now = scheduler.now()
        if (p.isBroadcast && p.type != MeshType.FRAGMENT && !flood.admitFlood(p.senderHex, now)) return
        if (!budget.take(from, size, now)) return
        if (relays.size >= MeshEvict.WAITING_RELAYS) return
        relays.addLast(Relay(from, p.copy(ttl = p.ttl - 1), size))
        // A short random wait keeps neighbours that heard the same frame from colliding.
        if (relayDrain == null) relayDrain = scheduler.post(10L + rng.nextInt(30)) { drainRelays() }
    }

    private fun drainRelays() {
        relayDrain = null
        while (relays.isNotEmpty()) {
            val r = relays.removeFirst()
            send(r.packet, except = r.from)
        }
    }

    // ---- outbound ----

    private fun sendTyped(peer: String, typed: ByteArray): Boolean {
        if (stopped || peer.isBlocked()) return false
        if (!sessions.isEstablished(peer)) {
            val q = pending.getOrPut(peer) { ArrayDeque() }
            q.addLast(typed)
            while (q.size > MeshEvict.PENDING_PER_PEER) q.removeFirst()
            ensureSession(peer)
            return true
        }
        val ct = try {
            sessions.encrypt(peer, typed)
        } catch (_: NoiseException) {
            return false
        }
        send(MeshPacket(MeshType.NOISE_ENCRYPTED, myId, peer.hexToBytes(), scheduler.now(), ct, null, DIRECT_TTL))
        return true
    }

    private fun sendHandshake(peer: String, msg: ByteArray) {
        send(MeshPacket(MeshType.NOISE_HANDSHAKE, myId, peer.hexToBytes(), scheduler.now(), msg, null, DIRECT_TTL))
    }

    /** To the recipient's own link when it has one, else flooded on every link but [except]. */
    private fun send(p: MeshPacket, except: String? = null) {
        val to = p.recipientHex?.let { r -> linkPeer.entries.firstOrNull { it.value == r }?.key }
        if (to != null && to != except) { links[to]?.let { transmit(it, p) }; return }
        for (link in links.values.toList()) if (link.id != except) transmit(link, p)
    }

    private fun transmit(link: MeshLink, p: MeshPacket) {
        val frame = p.encode() ?: return
        if (frame.size <= link.writeLimit) { link.send(frame); return }
        // Headroom for a compressed fragment's length prefix.
        val chunk = MeshFragmenter.chunkSizeFor(p, link.writeLimit) - 4
        val parts = MeshFragmenter.fragment(p, true, chunk) ?: return
        for (f in parts) f.encode(false)?.let { link.send(it) }
    }

    private fun announcePacket(): MeshPacket? {
        val out = ByteArrayOutputStream()
        tlv(out, 1, nick.toByteArray().copyOf(minOf(nick.toByteArray().size, 255)))
        tlv(out, 2, identity.noisePublic)
        tlv(out, 3, identity.signingPublic)
        return signed(MeshPacket(MeshType.ANNOUNCE, myId, null, scheduler.now(), out.toByteArray(), null, ANNOUNCE_TTL))
    }

    private fun signed(p: MeshPacket): MeshPacket? {
        val bytes = p.signingBytes() ?: return null
        p.signature = MeshCrypto.ed25519Sign(identity.signingSeed, bytes)
        return p
    }

    private fun verify(p: MeshPacket, key: ByteArray): Boolean {
        val sig = p.signature ?: return false
        val bytes = p.signingBytes() ?: return false
        return MeshCrypto.ed25519Verify(key, sig, bytes)
    }

    // ---- housekeeping ----

    private fun announceLoop() {
        if (stopped) return
        announcePacket()?.let { send(it) }
        cancelAnnounce = scheduler.post(ANNOUNCE_MS) { announceLoop() }
    }

    private fun tick() {
        if (stopped) return
        val now = scheduler.now()
        sessions.prune()
        assembler.removeExpired(now - MeshEvict.FRAGMENT_LIFETIME_MS)
        flood.prune(now)
        budget.prune(now)
        seen.entries.removeAll { now - it.value > MeshEvict.DEDUP_AGE_MS }
        established.retainAll { sessions.isEstablished(it) }
        // Peers heard only through others fade once their announces stop.
        val direct = linkPeer.values.toSet()
        val gone = peers.values.filter { it.peerID !in direct && now - it.lastSeen > PEER_TIMEOUT_MS }.map { it.peerID }
        gone.forEach { peers.remove(it) }
        if (gone.isNotEmpty()) publishPeers()
        for (peer in established.toList()) {
            val s = sessions.session(peer) ?: continue
            if (!MeshM1.rekeyDue(now - s.establishedAtMs, s.sentCount, now - s.lastActivityMs, lastRekey[peer]?.let { now - it })) continue
            lastRekey[peer] = now
            sessions.initiateRekey(peer)?.let { sendHandshake(peer, it); rekeys++ }
        }
        // Retry the handshake for peers whose messages still wait.
        for (peer in pending.keys.toList()) if (peer in peers) ensureSession(peer)
        cancelTick = scheduler.post(TICK_MS) { tick() }
    }

    private fun publishPeers() {
        val direct = linkPeer.values.toSet()
        listener.onPeersChanged(peers.values.map {
            MeshPeer(it.peerID, it.nickname, it.noiseKey, it.signingKey, it.peerID in direct, it.lastSeen, true, it.provenAt)
        })
    }

    /** False when [id] was already seen. */
    private fun remember(id: String): Boolean {
        if (seen.containsKey(id)) return false
        seen[id] = scheduler.now()
        if (seen.size > MeshEvict.DEDUP_COUNT) {
            val drop = seen.size - MeshEvict.DEDUP_TRIM_TO
            seen.keys.take(drop).forEach { seen.remove(it) }
        }
        return true
    }

    // A peer ID is the first 16 hex chars of the fingerprint.
    private fun String.isBlocked(): Boolean = blocked.any { it.startsWith(this) }

    companion object {
        const val ANNOUNCE_TTL = 7
        const val MESSAGE_TTL = 7
        const val DIRECT_TTL = 7
        const val TICK_MS = 5_000L
        const val ANNOUNCE_MS = 20_000L
        const val PEER_TIMEOUT_MS = 3 * 60_000L
        /** Mesh.MAX_NICKNAME: longer announced names are cut. */
        private const val MAX_NICK = 32

        /** Announce body: TLV 1 nickname, 2 Noise static key, 3 signing key. */
        internal fun announceDecode(b: ByteArray): Triple<String, ByteArray, ByteArray>? {
            var i = 0
            var name: String? = null
            var noise: ByteArray? = null
            var signing: ByteArray? = null
            while (i + 2 <= b.size) {
                val t = b[i].toInt() and 0xFF
                val n = b[i + 1].toInt() and 0xFF
                if (i + 2 + n > b.size) return null
                val v = b.copyOfRange(i + 2, i + 2 + n)
                when (t) { 1 -> name = utf8OrNull(v); 2 -> noise = v; 3 -> signing = v }
                i += 2 + n
            }
            if (noise?.size != 32 || signing?.size != 32) return null
            return Triple(MeshNames.display(name ?: "").take(MAX_NICK), noise!!, signing!!)
        }

        /** Public line body: u8 id length, id, u16 text length, text (UTF-8). */
        internal fun publicEncode(id: String, text: String): ByteArray {
            val i = id.toByteArray(); val t = text.toByteArray()
            return byteArrayOf(i.size.toByte()) + i + byteArrayOf((t.size ushr 8).toByte(), t.size.toByte()) + t
        }

        internal fun publicDecode(b: ByteArray): Pair<String, String>? {
            if (b.isEmpty()) return null
            val n = b[0].toInt() and 0xFF
            if (n == 0 || b.size < 1 + n + 2) return null
            val tl = ((b[1 + n].toInt() and 0xFF) shl 8) or (b[2 + n].toInt() and 0xFF)
            if (b.size != 3 + n + tl || tl == 0) return null
            val id = utf8OrNull(b.copyOfRange(1, 1 + n)) ?: return null
            val text = utf8OrNull(b.copyOfRange(3 + n, b.size)) ?: return null
            return id to text
        }
    }
}
