/*
 * Numeric codes for mesh message types, with a lookup that separates these listed codes from any
 * other integer.
 */
package com.dalvitor.pyblock.data.mesh

object MeshType {
    const val ANNOUNCE = 0x01
    const val MESSAGE = 0x02
    const val LEAVE = 0x03
    const val COURIER_ENVELOPE = 0x04
    const val NOISE_HANDSHAKE = 0x10
    const val NOISE_ENCRYPTED = 0x11
    const val FRAGMENT = 0x20
    const val REQUEST_SYNC = 0x21
    const val FILE_TRANSFER = 0x22
    const val BOARD_POST = 0x23
    const val PREKEY_BUNDLE = 0x24
    const val GROUP_MESSAGE = 0x25
    const val PING = 0x26
    const val PONG = 0x27
    const val NOSTR_CARRIER = 0x28
    const val VOICE_FRAME = 0x29
    const val ANNOUNCE_V2 = 0x2C

    /**
     * Holds all seventeen codes above, so isKnown is true only for them; unlisted values such as
     * 0x05 or 0x2A return false.
     */
    private val known = setOf(
        ANNOUNCE, MESSAGE, LEAVE, COURIER_ENVELOPE,
        NOISE_HANDSHAKE, NOISE_ENCRYPTED, FRAGMENT, REQUEST_SYNC, FILE_TRANSFER,
        BOARD_POST, PREKEY_BUNDLE, GROUP_MESSAGE, PING, PONG, NOSTR_CARRIER,
        VOICE_FRAME, ANNOUNCE_V2,
    )

    /** Whether [t] is one of the message types listed above. */
    fun isKnown(t: Int): Boolean = t in known
}
