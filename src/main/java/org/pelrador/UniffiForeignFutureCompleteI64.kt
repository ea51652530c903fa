/*
 * JNA function-pointer type receiving callbackData plus a by-value I64 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteI64 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultI64.UniffiByValue)
}
