/*
 * Maps a ChangeSet to the Long handle returned by uniffiCloneHandle and back, wrapping a received
 * handle in a new ChangeSet.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeChangeSet: FfiConverter<ChangeSet, Long> {
    override fun lower(value: ChangeSet): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ChangeSet {
        return ChangeSet(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ChangeSet {
        return lift(buf.getLong())
    }

    /**
     * Always 8 bytes, since the handle is written as one long.
     */
    override fun allocationSize(value: ChangeSet) = 8UL

    override fun write(value: ChangeSet, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
