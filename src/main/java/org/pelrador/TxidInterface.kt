package org.pelrador

/**
 * Implemented by Txid. serialize hands back a new copy on each call.
 */
public interface TxidInterface {
    
    /**
     * Get a copy of the underlying transaction ID byte array.
     */
    fun `serialize`(): kotlin.ByteArray
    
    companion object
}
