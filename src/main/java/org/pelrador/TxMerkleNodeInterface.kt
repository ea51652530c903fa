/*
 * Declares serialize, which TxMerkleNode implements to return the node's bytes.
 */
package org.pelrador

public interface TxMerkleNodeInterface {
    
    fun `serialize`(): kotlin.ByteArray
    
    companion object
}
