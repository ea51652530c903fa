/*
 * Moves IpAddress objects across the boundary as a 64-bit handle: lower takes a cloned handle,
 * lift wraps a handle in a new IpAddress, and read and write carry it as one long.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeIpAddress: FfiConverter<IpAddress, Long> {
    override fun lower(value: IpAddress): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): IpAddress {
        return IpAddress(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): IpAddress {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: IpAddress) = 8UL

    override fun write(value: IpAddress, buf: ByteBuffer) {
        // Handles are written as 8 bytes
        buf.putLong(lower(value))
    }
}
