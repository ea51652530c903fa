/*
 * Passes a DescriptorId across as a Long handle: lower takes uniffiCloneHandle, lift wraps the
 * handle in a new DescriptorId.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeDescriptorId: FfiConverter<DescriptorId, Long> {
    override fun lower(value: DescriptorId): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): DescriptorId {
        return DescriptorId(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): DescriptorId {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: DescriptorId) = 8UL

    /**
     * Writes the lowered handle, so each write calls uniffiCloneHandle again.
     */
    override fun write(value: DescriptorId, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
