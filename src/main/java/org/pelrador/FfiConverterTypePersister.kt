package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypePersister: FfiConverter<Persister, Long> {
    /**
     * lower and write both go through uniffiCloneHandle, so the direct and buffered paths carry
     * the same Long.
     */
    override fun lower(value: Persister): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Persister {
        return Persister(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Persister {
        // The handle is stored as 8 bytes.
        return lift(buf.getLong())
    }

    /**
     * This is a fixed 8 bytes, matching the getLong/putLong pair.
     */
    override fun allocationSize(value: Persister) = 8UL

    override fun write(value: Persister, buf: ByteBuffer) {
        // The handle is stored as 8 bytes.
        buf.putLong(lower(value))
    }
}
