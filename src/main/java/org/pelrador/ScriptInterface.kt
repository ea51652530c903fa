package org.pelrador

public interface ScriptInterface {
    /**
     * The raw bytes of the script.
     */
    fun `toBytes`(): ByteArray

    companion object
}
