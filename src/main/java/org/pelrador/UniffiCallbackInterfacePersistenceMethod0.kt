/*
 * JNA callback taking a handle; its Long result comes back through uniffiOutReturn, errors through
 * uniffiCallStatus.
 */
package org.pelrador

import com.sun.jna.Callback
import com.sun.jna.ptr.LongByReference

public interface UniffiCallbackInterfacePersistenceMethod0 : Callback {
    public fun callback(`uniffiHandle`: Long,uniffiOutReturn: LongByReference,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
