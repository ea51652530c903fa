/*
 * JNA function-pointer type receiving callbackData plus a by-value F32 future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteF32 : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultF32.UniffiByValue)
}
