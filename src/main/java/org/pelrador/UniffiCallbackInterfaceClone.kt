/*
 * JNA function-pointer type: takes one handle Long and returns a Long.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiCallbackInterfaceClone : Callback {
    @Throws(InternalException::class)
    public fun callback(`handle`: Long): Long
}
