/*
 * JNA function-pointer type receiving callbackData plus a by-value I8 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteI8 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultI8.UniffiByValue)
}
