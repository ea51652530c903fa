package org.pelrador

public interface WtxidInterface {
    /**
     * The 32 bytes of the hash.
     */
    fun `serialize`(): ByteArray

    companion object
}
