/*
 * JNA function-pointer type receiving callbackData plus a by-value U8 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteU8 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultU8.UniffiByValue)
}
