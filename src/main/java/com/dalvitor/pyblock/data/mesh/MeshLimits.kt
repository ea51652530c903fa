package com.dalvitor.pyblock.data.mesh

/**
 * Size caps per frame type. [MeshCodec] refuses a decoded payload over [maxPayloadBytes];
 * [MeshFragmentAssembler] stops a reassembly past [maxFrameBytes].
 */
object MeshLimits {
    /** Header, sender and recipient, signature, length prefix and padding around a payload. */
    private const val FRAME_OVERHEAD = 512

    fun maxPayloadBytes(type: Int): Int = when (type) {
        MeshType.ANNOUNCE, MeshType.ANNOUNCE_V2, MeshType.LEAVE -> 1_024
        // A public line is at most 2000 chars, 4 UTF-8 bytes each, plus id and lengths.
        MeshType.MESSAGE -> 8_192 + 128
        MeshType.NOISE_HANDSHAKE -> 2_048
        // The largest sealed body is a control line or a DM wrap, plus type, nonce and tag.
        MeshType.NOISE_ENCRYPTED -> NoisePayloadType.PYBLOCK_CONTROL_MAX + 1_024
        MeshType.FRAGMENT -> 2_048
        MeshType.COURIER_ENVELOPE -> 4_096 + 64
        MeshType.FILE_TRANSFER, MeshType.VOICE_FRAME -> 1_048_576
        else -> 65_536
    }

    /** The whole encoded frame of [type], as reassembled from fragments. */
    fun maxFrameBytes(type: Int): Int = maxPayloadBytes(type) + FRAME_OVERHEAD
}
