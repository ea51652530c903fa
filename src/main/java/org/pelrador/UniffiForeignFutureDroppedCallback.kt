/*
 * JNA function-pointer type that takes only a handle and returns nothing.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureDroppedCallback : Callback {
    public fun callback(handle: Long)
}
