/*
 * JNA function-pointer type receiving callbackData plus a by-value F64 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteF64 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultF64.UniffiByValue)
}
