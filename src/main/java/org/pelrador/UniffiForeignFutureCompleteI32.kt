/*
 * JNA function-pointer type receiving callbackData plus a by-value I32 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteI32 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultI32.UniffiByValue)
}
