/*
 * ElectrumClient values travel as Long handles, stored in buffers as 8-byte longs.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeElectrumClient: FfiConverter<ElectrumClient, Long> {
    override fun lower(value: ElectrumClient): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * Wraps the handle directly without calling uniffiCloneHandle, unlike lower.
     */
    override fun lift(value: Long): ElectrumClient {
        return ElectrumClient(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ElectrumClient {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ElectrumClient) = 8UL

    override fun write(value: ElectrumClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
