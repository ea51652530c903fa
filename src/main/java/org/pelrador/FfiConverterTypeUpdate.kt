/*
 * Moves an Update across the boundary as a Long handle: lower returns the value from
 * uniffiCloneHandle, lift wraps a raw handle, and read and write carry that handle as 8 bytes.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeUpdate: FfiConverter<Update, Long> {
    override fun lower(value: Update): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Update {
        return Update(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Update {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Update) = 8UL

    override fun write(value: Update, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
