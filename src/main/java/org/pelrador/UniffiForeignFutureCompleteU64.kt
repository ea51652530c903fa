/*
 * JNA function-pointer type receiving callbackData plus a by-value U64 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteU64 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultU64.UniffiByValue)
}
