package com.dalvitor.pyblock.data.mesh

/** Whether a raw transaction can travel over the mesh at all. */
object MeshM0 {
    /** What a `txrelay` control line holds besides the hex: prefix, chain tag, txid, hop. */
    private const val RELAY_OVERHEAD = 256

    /** A tx of [hexChars] hex characters fits one PyBlock control frame. */
    fun fitsMesh(hexChars: Int): Boolean =
        hexChars > 0 && hexChars + RELAY_OVERHEAD <= NoisePayloadType.PYBLOCK_CONTROL_MAX
}
