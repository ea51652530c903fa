/*
 * JNA function-pointer type receiving callbackData plus a by-value U16 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteU16 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultU16.UniffiByValue)
}
