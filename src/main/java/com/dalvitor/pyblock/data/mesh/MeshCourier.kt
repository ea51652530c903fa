package com.dalvitor.pyblock.data.mesh

import kotlin.math.max
import kotlinx.serialization.Serializable

/**
 * The best-effort courier carrier: holds end-to-end envelopes for contacts
 * that are not currently visible, and picks up envelopes addressed to us.
 * Decisions are delegated to [MeshM2]; the long-term keys come from [MeshIdentity].
 */
class MeshCourier(private val io: Io) {

    /** Callbacks into the rest of the mesh. */
    interface Io {
        fun send(peerID: String, typed: ByteArray)
        fun post(delayMs: Long, block: () -> Unit)
        fun now(): Long
        fun deliver(senderPeerID: String, senderFingerprint: String, id: String, text: String, createdMs: Long)
        fun taken(peerID: String, messageID: String, noFs: Boolean)
        fun identity(): MeshIdentity
        fun isDirect(peerID: String): Boolean
        fun isBlockedFingerprint(fingerprint: String): Boolean
        /** Fingerprints whose records are never evicted. Default off. */
        fun isKept(fingerprint: String): Boolean = false
        fun changed()
        fun prekeyRotated() {}
    }

    /** One envelope held as a carrier. */
    @Serializable
    data class HeldEnv(
        val env: String,
        val expiry: Long,
        val hint: Int,
        val ack: String,
        val depositor: String,
        val at: Long,
        val size: Int,
    )

    /** A rotating X25519 prekey pair, hex-encoded. */
    @Serializable
    data class OwnPrekey(
        val priv: String,
        val pub: String,
        val created: Long,
        val expires: Long,
    )

    /** What is known about a peer: static key, mail capability and latest prekey. */
    @Serializable
    data class Record(
        val static: String,
        val mail: Boolean = false,
        val prekey: String? = null,
        val created: Long = 0,
        val expires: Long = 0,
    )

    @Serializable
    data class State(
        val v: Int = 1,
        val held: List<HeldEnv> = emptyList(),
        val own: List<OwnPrekey> = emptyList(),
        val records: Map<String, Record> = emptyMap(),
        val pickedUp: Int = 0,
        val opened: Map<String, Long> = emptyMap(),
    )

    /** Turning carrying off drops everything held. */
    var carryOn: Boolean = true
        @Synchronized set(v) {
            field = v
            if (!v && held.isNotEmpty()) {
                held.clear()
                io.changed()
            }
        }

    var pickedUp: Int = 0
        private set

    private fun hex(b: ByteArray): String = b.toHex()
    private fun unhex(s: String): ByteArray = s.hexToBytes()!!
    private fun nowS(): Long = Math.floorDiv(io.now(), 1000L)

    /** The rough byte footprint of everything held. */
    val heldBytes: Long @Synchronized get() = held.values.sumOf { it.size.toLong() }
    val heldCount: Int @Synchronized get() = held.size

    /** Ids of the held envelopes. */
    @Synchronized fun heldIds(): Set<String> = held.keys.toSet()

    @Synchronized fun state(): State = State(
        held = held.values.toList(), own = own.toList(), records = records.toMap(),
        pickedUp = pickedUp, opened = opened.toMap()
    )

    @Synchronized fun restore(s: State) {
        val now = nowS()
        for (e in s.held) {
            // Only unexpired envelopes whose byte length (two hex chars per byte) is an allowed
            // bucket size come back. Each id is recomputed from the bytes, and putIfAbsent lets
            // anything already in memory win.
            if (e.expiry > now && e.env.length / 2 in MeshM2.ENV_BUCKETS) held.putIfAbsent(MeshM2.envId(unhex(e.env)), e)
        }
        // Saved prekeys are used only when none exist in memory yet, so a freshly minted key is
        // never mixed with older restored ones.
        if (own.isEmpty()) own.addAll(s.own.filter { MeshM2.prekeyKeep(it.expires, now) })
        for ((k, r) in s.records) records.putIfAbsent(k, r)
        // The larger count wins, so restoring never lowers a count that has already gone up.
        pickedUp = max(pickedUp, s.pickedUp)
        for ((k, exp) in s.opened) if (exp > now) opened.putIfAbsent(k, exp)
        trimOpened(now)
    }

    private fun trimOpened(now: Long) {
        opened.entries.removeIf { it.value <= now }
        // The ledger is capped at 2000 entries, dropping the soonest-expiring first: with 2003
        // live entries, the 3 smallest expiries go.
        if (opened.size > 2000) {
            opened.entries.sortedBy { it.value }.take(opened.size - 2000).forEach { opened.remove(it.key) }
        }
    }

    /** Clears all carrier state. */
    @Synchronized fun wipe() {
        held.clear(); handed.clear(); askServed.clear(); own.clear(); records.clear()
        liveCourier.clear(); lastAsk.clear(); opened.clear(); pending.clear()
        pickedUp = 0; serving = false; seeking = false; present = emptySet()
    }

    // ---- prekeys ----

    private val own = ArrayList<OwnPrekey>()

    @Synchronized fun rotatePrekeys(): Boolean {
        val now = nowS()
        val before = own.size
        // Expired prekeys are dropped before deciding whether to mint, so an all-expired list
        // counts as empty.
        own.removeAll { !MeshM2.prekeyKeep(it.expires, now) }
        val newest = own.maxOfOrNull { it.created }
        val mint = MeshM2.prekeyRotate(newest, now)
        if (mint) {
            val priv = MeshCrypto.x25519NewPrivate()
            // 864000 s is a 10-day lifetime.
            own.add(OwnPrekey(hex(priv), hex(MeshCrypto.x25519Public(priv)), now, now + 864000L))
        }
        // Persist when a key was minted or an expired one was dropped.
        if (mint || own.size != before) io.changed()
        if (mint) io.prekeyRotated()
        return mint
    }

    /** The newest own prekey, encoded and signed for sending. */
    @Synchronized fun prekeyPayload(): ByteArray? {
        // Ensures there is a key to advertise. This can still return null if no key was minted.
        if (own.isEmpty()) rotatePrekeys()
        val k = own.maxByOrNull { it.created } ?: return null
        val ident = io.identity()
        return MeshM2.prekeyEncode(ident.signingSeed, ident.noisePublic, unhex(k.pub), k.created)
    }

    /** Own prekey secrets (newest first), then the long-term fallback. */
    private fun myKeys(): List<ByteArray> =
        own.sortedByDescending { it.created }.map { unhex(it.priv) } + listOf(io.identity().noisePrivate)

    // ---- records ----

    private val records = LinkedHashMap<String, Record>() // fingerprint -> record

    @Synchronized fun onCaps(peerID: String, fingerprint: String, staticKey: ByteArray, bits: Long) {
        val f = fingerprint.lowercase()
        val rec = records[f]
        val mail = MeshM2.hasMail(bits)
        // The record is rewritten only when the mail bit or static key changes. copy() keeps any
        // stored prekey fields.
        if (rec == null || rec.mail != mail || rec.static != hex(staticKey)) {
            records[f] = (rec ?: Record(static = hex(staticKey))).copy(static = hex(staticKey), mail = mail)
            trimRecords()
            io.changed()
        }
        // A carrier newly showing the courier bit is asked right away.
        val courier = MeshM2.hasCourier(bits)
        val was = liveCourier[peerID] == true
        liveCourier[peerID] = courier
        if (courier && !was) ask(peerID)
    }

    @Synchronized fun onPrekey(peerID: String, fingerprint: String, staticKey: ByteArray, pk: MeshM2.Prekey) {
        val f = fingerprint.lowercase()
        val rec = records[f] ?: Record(static = hex(staticKey))
        // Only a strictly newer prekey replaces the stored one. An equal or older timestamp is
        // ignored.
        if (rec.prekey == null || rec.created < pk.created) {
            records[f] = rec.copy(static = hex(staticKey), prekey = hex(pk.prekey),
                created = pk.created, expires = pk.expires)
            trimRecords()
            io.changed()
        }
    }

    private fun trimRecords() {
        while (records.size > 256) {
            // The record with the oldest prekey time goes first, so records that never had a
            // prekey (created = 0) are evicted before those that did. If every record is kept, the
            // loop stops and the map may stay above 256.
            val evict = records.entries.filter { !io.isKept(it.key) }.minByOrNull { it.value.created } ?: break
            records.remove(evict.key)
        }
    }

    // ---- present peers ----

    private var present: Set<String> = emptySet()
    @Synchronized fun peersNow(peerIDs: Set<String>) {
        // Set difference: only ids present before and missing now.
        val dropped = present - peerIDs
        present = peerIDs
        // Only peers that vanished lose their courier and ask state.
        liveCourier.keys.removeAll(dropped)
        lastAsk.keys.removeAll(dropped)
    }

    /** The first record whose fingerprint starts with [peerID]. */
    private fun recordFor(peerID: String): Pair<String, Record>? {
        val p = peerID.lowercase()
        // Prefix match on lowercased keys. If several fingerprints share the prefix, the earliest
        // inserted wins.
        val e = records.entries.firstOrNull { it.key.startsWith(p) } ?: return null
        return e.key to e.value
    }

    // ---- pending wire receipts ----

    private class Pending(val env: ByteArray, val envId: String, val noFs: Boolean) {
        val tried = HashSet<String>()
        val accepted = HashSet<String>()
    }
    private val pending = HashMap<String, Pending>() // message id -> sealed attempt
    private val recipientOf = HashMap<String, String>() // message id -> recipient peerID

    // ---- dispatch ----

    @Synchronized fun onCourier(peerID: String, fingerprint: String, msg: MeshM2.Courier) {
        val f = fingerprint.lowercase()
        // A blocked sender gets no reply at all, not even a refusal.
        if (io.isBlockedFingerprint(f)) return // block means nothing takes their mail
        when (msg) {
            is MeshM2.Courier.Deposit -> deposit(peerID, f, msg.envelope)
            is MeshM2.Courier.Taken -> taken(peerID, msg)
            is MeshM2.Courier.Ask -> serve(peerID, f, msg.hints)
            is MeshM2.Courier.Handover -> handover(peerID, msg.envelope)
            is MeshM2.Courier.Got -> got(msg.ackSecret)
        }
    }

    private fun deposit(peerID: String, fp: String, env: ByteArray) {
        val now = nowS()
        val hdr = MeshM2.envelopeHeader(env)
        val id = MeshM2.envId(env)
        val admit = MeshM2.carrierAdmit(
            carryOn = carryOn,
            size = env.size,
            structureOk = hdr != null,
            powOk = hdr != null && MeshM2.powOk(env),
            expiry = hdr?.expiry ?: 0,
            nowS = now,
            heldAlready = held.containsKey(id),
            held = held.size,
            heldBytes = held.values.sumOf { it.size.toLong() },
            fromDepositor = held.values.count { it.depositor == fp },
        )
        val status = when (admit) {
            MeshM2.Admit.ACCEPTED -> 0x00
            MeshM2.Admit.REFUSED -> 0x01
            MeshM2.Admit.INVALID -> 0x02
        }
        // If the hint is mine but the envelope does not open, it is held like anyone else's.
        if (admit == MeshM2.Admit.ACCEPTED && !held.containsKey(id) && hdr != null) {
            // An envelope addressed to me is opened instead of held.
            if (MeshM2.myHints(io.identity().noisePublic, now).contains(hdr.hint) && openAndDeliver(env, id)) {
                // delivered to me; the receipt still goes back to the depositor
            } else {
                held[id] = HeldEnv(hex(env), hdr.expiry, hdr.hint, hex(hdr.ack), fp, now, env.size)
                io.changed()
            }
        }
        // A receipt is sent for every deposit, refused or invalid included: the envelope id bytes
        // followed by one status byte.
        io.send(peerID, MeshM2.courierEncode(2, unhex(id) + byteArrayOf(status.toByte())))
    }

    private fun taken(peerID: String, t: MeshM2.Courier.Taken) {
        // A receipt counts only if it names an envelope we actually sent to that same peer.
        val e = pending.entries.firstOrNull { it.value.envId == t.envId && peerID in it.value.tried } ?: return
        val msgID = e.key
        val p = e.value
        // A refusal leaves the carrier in tried, so it is not offered the message again.
        if (t.status != 0x00) return
        if (p.accepted.add(peerID)) {
            // Each carrier's accepted handoff is reported once.
            recipientOf[msgID]?.let { io.taken(it, msgID, p.noFs) }
        }
    }

    // ---- carry ----

    private val held = LinkedHashMap<String, HeldEnv>() // env id -> held
    private val handed = HashMap<String, HashMap<String, Long>>() // env id -> carrier -> last serve
    private val askServed = HashMap<String, ArrayDeque<Long>>() // carrier fp -> ask times (rate bound)
    private var serving = false

    private fun serve(asker: String, fp: String, hints: List<Int>) {
        val now = nowS()
        val q = askServed.getOrPut(fp) { ArrayDeque() }
        // Asks are rate-bounded per carrier fingerprint on the last 8 ask times. While a burst is
        // in flight, every ask is dropped.
        if (serving || !MeshM2.askAllowed(q.toList(), now)) return
        q.addLast(now)
        while (q.size > 8) q.removeFirst()
        val set = held.map { (id, e) -> MeshM2.Held(id, e.expiry, e.hint, handed[id] ?: emptyMap()) }
        val chosen = MeshM2.carrierServe(set, hints, fp, now)
        if (chosen.isEmpty()) return
        serving = true // no new ask is served until this burst drains
        // A paced burst, one DELIVER per 20 ms; an envelope acknowledged
        // meanwhile is skipped at its own post().
        chosen.forEachIndexed { i, id ->
            handed.getOrPut(id) { HashMap() }[fp] = now
            // Delays are 0, 20, 40, … ms. The block at the last index clears serving.
            io.post(20L * i) {
                // Read under the lock at send time, because got() may have removed the envelope in
                // the meantime.
                val env = synchronized(this) { held[id]?.env }
                if (env != null) io.send(asker, MeshM2.courierEncode(4, unhex(env)))
                if (i == chosen.size - 1) synchronized(this) { serving = false }
            }
        }
    }

    private fun handover(carrier: String, env: ByteArray) {
        val now = nowS()
        val hdr = MeshM2.envelopeHeader(env) ?: return
        if (!MeshM2.myHints(io.identity().noisePublic, now).contains(hdr.hint)) return // not ours at all
        val id = MeshM2.envId(env)
        // Wrong keys or a bad envelope send no ACK, so the carrier keeps its copy.
        val ok = MeshM2.envelopeOpen(env, myKeys(), now) as? MeshM2.Opened.Ok ?: return // unopenable: no ACK
        // Acknowledge before de-duplicating so the carrier can drop its copy.
        io.send(carrier, MeshM2.courierEncode(5, ok.ackSecret))
        if (opened.containsKey(id)) return // already delivered
        // The ledger entry lives until the envelope's own expiry, past which no carrier will still
        // hold a copy.
        opened[id] = hdr.expiry
        trimOpened(now)
        pickedUp++
        deliverOpened(ok)
        io.changed()
    }

    /** Opens an envelope addressed to me and delivers it once; false if it doesn't open. */
    private fun openAndDeliver(env: ByteArray, id: String): Boolean {
        val ok = MeshM2.envelopeOpen(env, myKeys(), nowS()) as? MeshM2.Opened.Ok ?: return false
        val hdr = MeshM2.envelopeHeader(env)!!
        // put returns null only the first time, so a repeat envelope still counts as opened but is
        // neither delivered nor counted again.
        if (opened.put(id, hdr.expiry) == null) {
            trimOpened(nowS())
            pickedUp++
            deliverOpened(ok)
            io.changed()
        }
        return true
    }

    /** Deliver one opened envelope unless its sender is blocked. */
    private fun deliverOpened(o: MeshM2.Opened.Ok) {
        // The sender fingerprint is the hex SHA-256 of its static key, the same form the block
        // check and records use.
        val fp = MeshCrypto.sha256(o.sender).toHex()
        if (io.isBlockedFingerprint(fp)) return
        io.deliver(MeshCrypto.peerId(o.sender), fp, o.id, o.text, o.createdMs)
    }

    private val opened = HashMap<String, Long>() // env id -> expiry (the de-dup ledger)

    private fun got(secret: ByteArray) {
        val commit = hex(MeshM2.ackCommit(secret))
        // Every held envelope whose stored commitment matches is dropped, along with its serve
        // history.
        val ids = held.filter { (_, e) -> e.ack == commit }.keys.toList()
        if (ids.isEmpty()) return
        ids.forEach { held.remove(it); handed.remove(it) }
        io.changed()
    }

    // ---- curiosity ----

    /** Whether each link announced the courier bit in CAPS. */
    private val liveCourier = HashMap<String, Boolean>() // peerID -> has courier
    /** When each link was last asked (re-asked after 300s). */
    private val lastAsk = HashMap<String, Long>()

    private fun ask(carrier: String) {
        val now = nowS()
        lastAsk[carrier] = now
        val hints = MeshM2.myHints(io.identity().noisePublic, now)
        // Payload is one count byte, then each hint truncated to its low byte (for example, 300
        // becomes 44).
        io.send(carrier, MeshM2.courierEncode(3,
            byteArrayOf(hints.size.toByte()) + ByteArray(hints.size) { hints[it].toByte() }))
    }

    // ---- the clock + orchestration ----

    /** Whether some queued message could use a courier right now. */
    private var seeking = false

    @Synchronized fun tick(queued: List<MeshOutbox.Entry>, present: Set<String>) {
        val now = nowS()
        // handed is pruned just after, so entries removed by expiry or by switching carrying off
        // lose their serve history here.
        if (held.values.removeIf { it.expiry <= now }) io.changed()
        handed.keys.retainAll(held.keys)
        opened.entries.removeIf { it.value <= now }
        rotatePrekeys()
        // Only direct links with the courier bit are asked and used as carriers.
        val couriers = liveCourier.filter { it.value && io.isDirect(it.key) }.keys
        // A never-asked link defaults to Long.MIN_VALUE / 2, which always passes the 300 s check.
        // Halving keeps the subtraction from overflowing.
        couriers.forEach { if (now - (lastAsk[it] ?: (Long.MIN_VALUE / 2)) >= 300L) ask(it) }
        // A courier worth hurrying is one we could actually use.
        seeking = queued.any { e ->
            val (fp, rec) = recordFor(e.peer) ?: return@any false
            if (io.isBlockedFingerprint(fp)) return@any false
            e.peer !in present && rec.mail && MeshM2.fits(e.id.toByteArray().size, e.text.toByteArray().size)
                && (pending[e.id]?.accepted?.size ?: 0) < 3
        }
        // Pending attempts for entries no longer queued are dropped.
        val queuedIds = queued.map { it.id }.toSet()
        // Attempts for messages that left the queue are forgotten, along with their recipient.
        pending.keys.retainAll(queuedIds)
        recipientOf.keys.retainAll(queuedIds)
        for (e in queued) {
            val (fp, rec) = recordFor(e.peer) ?: continue
            if (io.isBlockedFingerprint(fp)) continue
            val textLen = e.text.toByteArray().size
            val idLen = e.id.toByteArray().size
            for (carrier in couriers) {
                val p = pending[e.id]
                if (!MeshM2.courierEligible(
                        peerPresent = e.peer in present, mailBit = rec.mail, staticKnown = true,
                        fits = MeshM2.fits(idLen, textLen),
                        acceptedBy = p?.accepted?.size ?: 0,
                        triedThisCarrier = p?.tried?.contains(carrier) ?: false,
                        carrierCourierBit = true, carrierDirect = true, carrierIsRecipient = carrier == e.peer
                )) continue
                // A message is sealed once and the same envelope goes to every carrier. If sealing
                // fails, the remaining carriers are skipped for this entry.
                val part = p ?: (seal(e, rec) ?: break).also {
                    pending[e.id] = it
                    recipientOf[e.id] = e.peer
                }
                part.tried.add(carrier)
                io.send(carrier, MeshM2.courierEncode(1, part.env))
            }
        }
    }

    /** The best-effort lane's contribution to the shared session policy. */
    @Synchronized fun wantsSessions(): Boolean = held.isNotEmpty() || seeking

    // Read back the bytes of a held envelope or a pending sealed message.
    @Synchronized internal fun heldEnvelope(id: String): ByteArray? = held[id]?.let { unhex(it.env) }
    @Synchronized internal fun pendingEnvelope(messageID: String): ByteArray? = pending[messageID]?.env

    private fun seal(e: MeshOutbox.Entry, rec: Record): Pending? {
        val now = nowS()
        // Expiry is 72h after the entry was written; nearly expired mail is not sealed.
        val expiry = Math.floorDiv(e.writtenAt, 1000L) + 259200L
        if (expiry <= now + 60) return null
        // The prekey is used only while prekeyUse accepts its expiry. Otherwise the envelope is
        // sealed to the static key and marked noFs.
        val usePre = rec.prekey != null && MeshM2.prekeyUse(rec.expires, now)
        val recipientStatic = unhex(rec.static)
        val bearer = if (usePre) unhex(rec.prekey!!) else recipientStatic
        val env = MeshM2.envelopeSeal(io.identity().noisePrivate, recipientStatic, bearer, e.id, e.text,
            e.writtenAt, expiry) ?: return null
        return Pending(env.envelope, MeshM2.envId(env.envelope), noFs = !usePre)
    }
}
