/*
 * Declares the byte serialization contract that DescriptorId fulfils through its native handle.
 */
package org.pelrador

public interface DescriptorIdInterface {
    
    @Throws()
    fun `serialize`(): kotlin.ByteArray
    
    companion object
}
