/*
 * Converts callback objects to and from Long handles: lower and write register an object in the
 * shared map and hand out its handle, lift and read look the object up by handle, and drop removes
 * the entry once it is released.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A handler for callback-interfaces. Callback objects are kept in [handleMap]
 * and passed across the FFI as the [Long] handle they are stored under.
 */
abstract class FfiConverterCallbackInterface<CallbackInterface: Any>: FfiConverter<CallbackInterface, Long> {
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    internal fun drop(handle: Long) {
        handleMap.remove(handle)
    }

    override fun lift(value: Long): CallbackInterface {
        return handleMap.get(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun lower(value: CallbackInterface) = handleMap.insert(value)

    override fun allocationSize(value: CallbackInterface) = 8UL

    override fun write(value: CallbackInterface, buf: ByteBuffer) {
        // Writing goes through lower, so serializing a callback also inserts it into handleMap.
        buf.putLong(lower(value))
    }
}
