/*
 * JNA function-pointer type receiving callbackData plus a by-value void result struct.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteVoid : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue)
}
