/*
 * JNA function-pointer type receiving callbackData plus a by-value I16 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteI16 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultI16.UniffiByValue)
}
