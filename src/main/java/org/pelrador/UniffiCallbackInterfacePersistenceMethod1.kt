/*
 * JNA callback taking a handle and changeset value, reporting through the out-pointer and call
 * status.
 */
package org.pelrador

import com.sun.jna.Callback
import com.sun.jna.Pointer

public interface UniffiCallbackInterfacePersistenceMethod1 : Callback {
    public fun callback(`uniffiHandle`: Long,`changeset`: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    ): Unit
}
