/*
 * JNA function-pointer type receiving callbackData plus a by-value U32 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteU32 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultU32.UniffiByValue)
}
