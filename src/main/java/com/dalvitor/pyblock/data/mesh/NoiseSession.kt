package com.dalvitor.pyblock.data.mesh

/**
 * One peer's Noise handshake/transport lifecycle for the XX pattern:
 * - initiator: `start()` emits msg1; `process(msg2)` completes and returns msg3.
 * - responder: `process(msg1)` emits msg2, `process(msg3)` completes.
 * - `encrypt`/`decrypt` use the established transport CipherStates.
 * - `clear()` destroys the cipher and handshake state so it cannot be reused.
 */
class NoiseSession(
    val peerID: String,
    val initiator: Boolean,
    private val localStatic: ByteArray,
    val createdAtMs: Long,
) {
    private var handshake: NoiseHandshakeState? = null
    private var send: NoiseCipherState? = null
    private var recv: NoiseCipherState? = null

    var remoteStatic: ByteArray? = null
        private set
    var handshakeHash: ByteArray? = null
        private set
    var establishedAtMs: Long = 0
    var lastActivityMs: Long = 0
    var sentCount: Long = 0
        private set

    val isEstablished: Boolean get() = send != null && recv != null
    val isHandshaking: Boolean get() = handshake != null && !isEstablished

    /** Initiator only: the first handshake message to send. */
    fun start(): ByteArray {
        val h = NoiseHandshakeState(initiator = true, localStaticPrivate = localStatic)
        handshake = h
        return h.writeMessage()
    }

    /**
     * Feed one incoming handshake message. Returns the next message to send,
     * or null when there is none (initiator finishing after msg2, responder
     * finishing after msg3). Throws [NoiseException] on protocol errors.
     */
    @Throws(NoiseException::class)
    fun process(message: ByteArray): ByteArray? {
        val h = when {
            isEstablished -> throw NoiseException("invalid state")
            // An existing handshake continues whatever the role.
            handshake != null -> handshake!!
            else -> {
                // An initiator must call start() first, while a responder creates its state lazily
                // on msg1.
                if (initiator) throw NoiseException("invalid state")
                NoiseHandshakeState(initiator = false, localStaticPrivate = localStatic)
                    .also { handshake = it }
            }
        }
        h.readMessage(message)
        // The responder completes by reading msg3, so nothing is sent.
        if (h.isComplete) {
            finish(h)
            return null
        }
        val reply = h.writeMessage()
        // The initiator completes by writing msg3, and the transport is set up before msg3 is
        // returned.
        if (h.isComplete) finish(h)
        return reply
    }

    @Throws(NoiseException::class)
    private fun finish(h: NoiseHandshakeState) {
        // After this the session is established, so a repeated handshake message is rejected as
        // "invalid state".
        val t = h.transport(extractedNonce = true)
        send = t.send
        recv = t.receive
        handshakeHash = t.handshakeHash
        remoteStatic = h.remoteStatic
        handshake = null // destroy the handshake state
    }

    @Throws(NoiseException::class)
    fun encrypt(pt: ByteArray): ByteArray {
        val s = send ?: throw NoiseException("not established")
        val ciphertext = s.encrypt(pt)
        // Only successful encryptions are counted.
        sentCount += 1
        return ciphertext
    }

    @Throws(NoiseException::class)
    fun decrypt(ct: ByteArray): ByteArray = recv?.decrypt(ct) ?: throw NoiseException("not established")

    /**
     * After clearing, a responder's process() starts a new handshake, and remoteStatic and
     * handshakeHash keep their old values.
     */
    fun clear() {
        send?.clear()
        recv?.clear()
        send = null
        recv = null
        handshake = null
    }
}
