/*
 * JNA function-pointer type receiving callbackData plus a by-value RustBuffer future result.
 */
package org.pelrador

import com.sun.jna.Callback

public interface UniffiForeignFutureCompleteRustBuffer : Callback {
    public fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue)
}
