/*
 * JNA callback taking a handle, keychain buffer, index and script value; results return through
 * the out-pointer and call status.
 */
package org.pelrador

import com.sun.jna.Callback
import com.sun.jna.Pointer

public interface UniffiCallbackInterfaceFullScanScriptInspectorMethod0 : Callback {
    public fun callback(`uniffiHandle`: Long,`keychain`: RustBuffer.ByValue,`index`: Int,`script`: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
