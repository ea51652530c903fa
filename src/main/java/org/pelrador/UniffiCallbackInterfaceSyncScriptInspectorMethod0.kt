/*
 * JNA callback taking a handle, script and total, reporting through the out-pointer and call
 * status.
 */
package org.pelrador

import com.sun.jna.Callback
import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceSyncScriptInspectorMethod0 : Callback {
    public fun callback(`uniffiHandle`: Long,`script`: Long,`total`: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
