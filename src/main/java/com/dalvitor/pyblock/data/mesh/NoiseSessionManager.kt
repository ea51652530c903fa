package com.dalvitor.pyblock.data.mesh

/**
 * Owns one [NoiseSession] per peer, plus at most one quarantined renewal
 * handshake per peer, and decides when to (re)initiate a handshake. When
 * two peers initiate at once, the lexicographically smaller peer ID keeps
 * its own handshake.
 *
 * - [handleIncoming] handles **untrusted** network input: a message 1 is
 *   rate limited and ignored while the established session is healthy,
 *   and later handshake messages are only accepted while a handshake
 *   waits for them.
 * - [initiate]/[initiateRekey]/[encrypt]/[decrypt] serve the caller's
 *   own traffic toward a peer.
 */
class NoiseSessionManager(
    private val localStatic: ByteArray,
    private val localPeerID: String,
    private val now: () -> Long
) {
    /**
     * Result of [handleIncoming]: the optional handshake response to
     * send back, and whether this message completed the session and the
     * session is now [NoiseSession.isEstablished].
     */
    class Result(val response: ByteArray?, val established: Boolean)

    /** The current session per peer, handshaking or established. */
    private val sessions = HashMap<String, NoiseSession>()

    /** Quarantined renewal handshakes per peer, kept apart from the
        established session until they complete. */
    private val pending = HashMap<String, NoiseSession>()

    /** Per-peer timestamp of the last handshake we initiated. */
    private val lastInitiation = HashMap<String, Long>()

    /** Per-peer handshake and message rate limits. */
    val limiter: NoiseRateLimiter = NoiseRateLimiter(now)

    /** Whether a peer ID belongs to a contact; passed on to the
        outbound handshake rate limit. */
    var isContact: (String) -> Boolean = { false }

    /**
     * The session for [peer], or null if none exists in any state.
     * Callers must check [NoiseSession.isEstablished] before trusting
     * it: a handshaking session has no authenticated remote static yet.
     */
    fun session(peer: String): NoiseSession? = sessions[peer]

    fun isEstablished(peer: String): Boolean = sessions[peer]?.isEstablished == true

    /** True if a session exists in any state (handshaking or
        established), so a caller can tell "already negotiating" apart
        from "no session at all" before asking [initiate] for an opening
        message. */
    fun hasSession(peer: String): Boolean = sessions.containsKey(peer)

    /**
     * The remote peer's static key once an established session has
     * authenticated it; null otherwise (no session or still
     * handshaking).
     */
    fun remoteStatic(peer: String): ByteArray? =
        sessions[peer]?.takeIf { it.isEstablished }?.remoteStatic

    /** Drop [peer]'s session and quarantined renewal, if any, and forget
        any recorded outbound attempt too, so the re-initiation cooldown
        no longer applies. */
    fun remove(peer: String) {
        // Each removed session is zeroed before it is dropped.
        sessions.remove(peer)?.clear()
        pending.remove(peer)?.clear()
        lastInitiation.remove(peer)
    }

    /** Tear down every session, quarantined renewal and cooldown at
        once, and reset the rate limiter. */
    fun clear() {
        sessions.values.forEach { it.clear() }
        sessions.clear()
        pending.values.forEach { it.clear() }
        pending.clear()
        lastInitiation.clear()
        limiter.clear()
    }

    /**
     * Start an initiator handshake toward [peer] and return message 1
     * to send, or null if one is not warranted right now.
     *
     * No handshake is started while the session is established, while
     * a handshake is still within [HANDSHAKE_TIMEOUT_MS], before the
     * [REINITIATE_COOLDOWN_MS] cooldown since our last initiation has
     * elapsed, or when the rate limiter denies it. [reactive] is passed
     * on to the rate limiter.
     *
     * When warranted, any old session is replaced.
     */
    fun initiate(peer: String, reactive: Boolean = false): ByteArray? {
        val nowMs = now()
        val current = sessions[peer]
        when {
            current?.isEstablished == true -> return null  // keep the healthy session
            // Still within the handshake timeout: let it finish.
            current?.isHandshaking == true &&
                nowMs - current.createdAtMs < HANDSHAKE_TIMEOUT_MS -> return null
        }
        // Renewals record this time too. Example: last initiation at 1_000, now 5_999 gives 4_999
        // < 5_000, so null; at 6_000 it proceeds.
        lastInitiation[peer]?.let { last ->
            if (nowMs - last < REINITIATE_COOLDOWN_MS) return null
        }
        // Checked last, so attempts the state and cooldown checks already refuse never reach the
        // limiter.
        if (!limiter.allowOutboundHandshake(peer, reactive, isContact(peer))) return null
        sessions.remove(peer)?.clear()  // replace failed/stalled setup in place
        lastInitiation[peer] = nowMs
        val fresh = NoiseSession(peer, true, localStatic, nowMs)
        val message1 = fresh.start()
        // Installed only after start() returns a message 1.
        sessions[peer] = fresh
        return message1
    }

    /**
     * Open a renewal handshake to an established [peer] and return
     * message 1, or null when none is warranted (no established session,
     * a renewal already in flight, or the rate limiter denies it).
     *
     * The renewal handshake is quarantined in the pending map, never
     * installed over the established session, so that session keeps
     * carrying traffic while its replacement is negotiated. On
     * completion the peer's static key must match the established one
     * before any key is swapped.
     */
    fun initiateRekey(peer: String): ByteArray? {
        // Unlike initiate, the cooldown is not consulted here, but it is recorded below, so an
        // initiate right after a renewal waits 5 s.
        if (sessions[peer]?.isEstablished != true) return null
        if (peer in pending) return null  // single-flight per peer
        if (!limiter.allowOutboundHandshake(peer, contact = isContact(peer))) {
            return null
        }
        val nowMs = now()
        val fresh = NoiseSession(peer, true, localStatic, nowMs)
        val message1 = fresh.start()
        pending[peer] = fresh
        lastInitiation[peer] = nowMs
        return message1
    }

    /** True when an in-flight renewal handshake toward [peer] was
        opened by us (message 1 already sent). */
    fun isRenewing(peer: String): Boolean = pending[peer]?.initiator == true

    /**
     * Process an inbound handshake [message] from [peer] and return the
     * response to send back, if any.
     *
     * A message 1 is ignored while the established session is healthy
     * (established or active within [HEALTHY_MS]) and is otherwise
     * charged against the inbound rate limit for [cls] on [link]. Any
     * other handshake message is only accepted while a handshake waits
     * for it.
     *
     * With an established session, the handshake runs as a quarantined
     * renewal (see [runSide]). Without one, a message 1 starts a fresh
     * responder session. On crossed renewals or initiations the
     * lexicographically smaller peer ID keeps its own handshake.
     *
     * Ignored messages are reported as [NoiseDropException]. Any
     * fresh-session failure zeroes and discards the session so a retry
     * can handshake cleanly.
     */
    fun handleIncoming(
        peer: String,
        message: ByteArray,
        cls: MeshHardening.Inbound = MeshHardening.Inbound.UNKNOWN,
        link: String = "-"
    ): Result {
        // The size cap comes before any state lookup or rate limiting, so an oversized message
        // never touches the limiter or a session.
        if (message.size > 2048) {
            throw NoiseDropException("handshake too large")
        }
        val existing = sessions[peer]
        val nowMs = now()
        // A message 1 is recognised only by its length of exactly 32 bytes; every other length is
        // treated as a continuation.
        val isMessage1 = message.size == 32
        if (isMessage1) {
            // A message 1 never disturbs a healthy established session.
            if (existing != null &&
                existing.isEstablished &&
                (
                    nowMs - existing.establishedAtMs < HEALTHY_MS ||
                    nowMs - existing.lastActivityMs < HEALTHY_MS
                    )
            ) {
                throw NoiseDropException("ignored: healthy session")
            }
            // Every other message 1 is an auth attempt, charged by the
            // asserted inbound class.
            if (!limiter.allowInboundHandshake(peer, link, cls, nowMs)) {
                throw NoiseDropException("rate limited")
            }
        } else if (!expectsContinuation(peer)) {
            throw NoiseDropException("ignored: no handshake waits for it")
        }
        if (existing != null && existing.isEstablished) {
            if (isMessage1) {
                if (nowMs - existing.establishedAtMs < HEALTHY_MS ||
                    nowMs - existing.lastActivityMs < HEALTHY_MS
                ) {
                    throw NoiseDropException("ignored: healthy session")
                }
                // Crossed renewals: the peer with the smaller PeerID
                // keeps its own initiation.
                val pending = pending[peer]
                // We keep our renewal only if we opened it, it is still handshaking and our ID
                // sorts first; String comparison here is by UTF-16 code units, so both peers reach
                // the same verdict.
                if (pending?.initiator == true &&
                    pending.isHandshaking &&
                    localPeerID < peer
                ) {
                    throw NoiseDropException("crossed renewal: ours stands")
                }
                // Otherwise our own renewal, if any, is zeroed and the peer's message 1 is
                // answered instead.
                pending?.clear()
                val responder = NoiseSession(peer, false, localStatic, nowMs)
                // Installed before runSide so its failure path finds this exact object in pending
                // and removes it.
                this.pending[peer] = responder
                return runSide(peer, responder, message, existing)
            }
            // A later handshake message continues the renewal quarantined
            // behind the established session, which stays untouched until
            // identity equality is confirmed inside runSide.
            val quarantined = pending[peer]
                ?: throw NoiseDropException("ignored: no handshake underway")
            return runSide(peer, quarantined, message, existing)
        }
        if (isMessage1 && existing != null && existing.initiator && existing.isHandshaking) {
            // Both sides see the same ordering, so only the side whose ID sorts later drops its
            // handshake and answers.
            if (localPeerID < peer) {
                // We initiated and we win: keep our handshake, drop theirs.
                return Result(null, established = false)
            }
            // We lose the crossed initiation: drop ours and answer theirs.
            remove(peer)
        }
        val session = if (isMessage1 || existing == null) {
            sessions.remove(peer)?.clear()  // error paths mid-way must not leak
            NoiseSession(peer, false, localStatic, nowMs).also { sessions[peer] = it }
        } else {
            existing
        }
        try {
            val response = session.process(message)
            if (session.isEstablished) {
                // A null remote static also fails this check, and the catch below then zeroes and
                // discards the session.
                if (session.remoteStatic?.let { MeshCrypto.peerId(it) } != peer) {
                    throw NoiseException("peer identity mismatch")
                }
                session.establishedAtMs = nowMs
                session.lastActivityMs = nowMs
                return Result(response, established = true)
            }
            return Result(response, established = false)
        } catch (e: Exception) {
            // Remove only if the map still holds this very session, never a different one for the
            // same peer.
            if (sessions[peer] === session) sessions.remove(peer)
            session.clear()
            // Fresh-session failures surface as NoiseException, unlike renewal failures, which
            // runSide reports as drops.
            throw if (e is NoiseException) e else NoiseException(e.message ?: "handshake failed")
        }
    }

    /** Continue the quarantined renewal [side] with the peer's
        [message]. On completion the peer's static key must match the
        one of the established session [current] and yield [peer]'s ID
        BEFORE [side] replaces it. Every failure path zeroes and
        discards the quarantined session and is reported as a drop. */
    private fun runSide(
        peer: String,
        side: NoiseSession,
        message: ByteArray,
        current: NoiseSession
    ): Result {
        try {
            val response = side.process(message)
            if (!side.isEstablished) return Result(response, established = false)
            val newRemote = side.remoteStatic
            val oldRemote = current.remoteStatic
            // All four must hold: both keys present, byte-equal, and hashing to the claimed peer
            // ID.
            val sameIdentity = newRemote != null &&
                oldRemote != null &&
                oldRemote.contentEquals(newRemote) &&
                MeshCrypto.peerId(newRemote) == peer
            // Removed before the identity check, so completion leaves no quarantined entry whether
            // it matches or not.
            pending.remove(peer)
            if (!sameIdentity) {
                side.clear()
                throw NoiseException("peer identity mismatch")
            }
            val nowMs = now()
            side.establishedAtMs = nowMs
            side.lastActivityMs = nowMs
            // The renewed session is installed before the old one is zeroed, so the map never
            // holds a cleared session.
            sessions[peer] = side
            current.clear()
            return Result(response, established = true)
        } catch (e: Exception) {
            // Zero only our quarantined side and leave the established
            // session untouched.
            if (pending[peer] === side) pending.remove(peer)
            side.clear()
            // Every renewal failure becomes a drop, so a caller can ignore it while the
            // established session carries on.
            throw if (e is NoiseException) NoiseDropException(e.message ?: "side handshake failed")
                else NoiseDropException("side handshake failed")
        }
    }

    /** True while a renewal handshake toward [peer] is quarantined
        behind its established session. */
    fun isQuarantined(peer: String): Boolean = peer in pending

    /**
     * True only when a handshake for [peer] waits for its next message:
     * a session still handshaking, or a quarantined renewal.
     */
    fun expectsContinuation(peer: String): Boolean =
        sessions[peer]?.isHandshaking == true || peer in pending

    /** True if [peer] has any handshake in flight: a session still
        handshaking, or a quarantined renewal. */
    fun handshakeUnderway(peer: String): Boolean =
        sessions[peer]?.isHandshaking == true || peer in pending

    /** Encrypt [pt] for [peer]. Throws if there is no established
        session. */
    fun encrypt(peer: String, pt: ByteArray): ByteArray {
        // Outbound encryption is not rate limited; only decrypt consults the limiter.
        val s = sessions[peer]?.takeIf { it.isEstablished } ?: throw NoiseException("not established")
        return s.encrypt(pt)
    }

    /** Decrypt [ct] from [peer]. Throws NoiseException if there is no
        established session, and NoiseDropException when rate limited. */
    fun decrypt(peer: String, ct: ByteArray): ByteArray {
        val s = sessions[peer]?.takeIf { it.isEstablished } ?: throw NoiseException("not established")
        // Checked before decrypting, so a rate-limited message costs no AEAD work.
        if (!limiter.allowMessage(peer)) throw NoiseDropException("rate limited")
        val plaintext = s.decrypt(ct)
        // Set only once decrypt returns, so only authenticated traffic keeps the session healthy
        // and inbound message 1s ignored.
        s.lastActivityMs = now()  // authenticated inbound activity
        return plaintext
    }

    /**
     * Discard handshakes that never completed, after
     * [HANDSHAKE_PRUNE_MS], in both the sessions and the pending map.
     * Also forgets initiation times past [REINITIATE_COOLDOWN_MS] and
     * prunes the rate limiter. Returns the peers whose handshaking
     * sessions were pruned.
     *
     * Established sessions are never removed here.
     */
    fun prune(): List<String> {
        val nowMs = now()
        val stale = sessions.filter { (_, s) ->
            s.isHandshaking && (nowMs - s.createdAtMs) > HANDSHAKE_PRUNE_MS
        }.keys.toList()
        for (peer in stale) sessions.remove(peer)?.clear()

        // Pending entries are unfinished by definition, since completion removes them; they are
        // pruned by age alone and are not in the returned list.
        pending.entries.removeAll { (_, s) ->
            (nowMs - s.createdAtMs > HANDSHAKE_PRUNE_MS).also { if (it) s.clear() }
        }
        // An entry older than the cooldown no longer affects initiate, so dropping it changes no
        // decision.
        lastInitiation.entries.removeAll { nowMs - it.value > REINITIATE_COOLDOWN_MS }
        limiter.prune()

        return stale
    }

    /**
     * With a 10 s timeout and a 30 s prune age, a stalled handshake between the two can be
     * replaced by initiate but is not yet pruned.
     */
    companion object {
        /** Age after which [prune] discards a handshake that has not
            completed. */
        const val HANDSHAKE_PRUNE_MS = 30_000L

        /** While still handshaking, an existing session is not replaced
            by [initiate] inside this window; past it the session is
            presumed dead. */
        const val HANDSHAKE_TIMEOUT_MS = 10_000L

        /** How soon after establishment or the last authenticated
            activity an established session counts as healthy, so an
            inbound message 1 is ignored. */
        const val HEALTHY_MS = 10_000L

        /** Minimum spacing between handshakes we initiate with one peer. */
        const val REINITIATE_COOLDOWN_MS = 5_000L

    }
}
