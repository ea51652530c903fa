package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypePolicy: FfiConverter<Policy, Long> {
    override fun lower(value: Policy): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Policy {
        // lift wraps the raw Long, and read goes through it, so handles from a buffer and from a
        // direct call are treated alike.
        return Policy(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Policy {
        // The handle is stored as 8 bytes.
        return lift(buf.getLong())
    }

    /**
     * A Policy always takes 8 bytes, the Long handle.
     */
    override fun allocationSize(value: Policy) = 8UL

    override fun write(value: Policy, buf: ByteBuffer) {
        // The handle is stored as 8 bytes.
        buf.putLong(lower(value))
    }
}
