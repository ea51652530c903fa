package org.pelrador

public interface BlockHashInterface {
    /**
     * The 32 bytes of the hash.
     */
    fun `serialize`(): ByteArray

    companion object
}
