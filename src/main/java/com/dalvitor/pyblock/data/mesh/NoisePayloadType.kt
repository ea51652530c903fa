package com.dalvitor.pyblock.data.mesh

/** Noise payload-type byte values. */
object NoisePayloadType {
    /**
     * Values are sent as a single byte, so each must stay distinct and fit in 0x00..0xFF; typed()
     * keeps only the low 8 bits.
     */
    const val PRIVATE_MESSAGE = 0x01
    const val READ_RECEIPT = 0x02
    const val DELIVERED = 0x03
    const val PRIVATE_FILE = 0x20
    const val AUTHENTICATED_PEER_STATE = 0x21
    const val LONG_TEXT = 0x32
    const val MESH_PREKEY = 0x35
    const val BRIDGE = 0x38
    const val DM_WRAP = 0x39
    const val CHAIN_HEIGHT = 0x33
    const val CAPABILITIES = 0x34
    const val COURIER = 0x36
    const val PYBLOCK_CONTROL = 0x31

    /** Upper bound for a PyBlock control payload. */
    const val PYBLOCK_CONTROL_MAX = 65_000

    /** Prefix [payload] with a single Noise payload-type byte. */
    fun typed(type: Int, payload: ByteArray): ByteArray = byteArrayOf(type.toByte()) + payload
}
