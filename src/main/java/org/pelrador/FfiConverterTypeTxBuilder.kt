/*
 * Passes TxBuilder objects as 8-byte handles. lower and write send a cloned handle from the
 * object, and lift and read wrap a received handle in a new TxBuilder.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxBuilder: FfiConverter<TxBuilder, Long> {
    override fun lower(value: TxBuilder): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): TxBuilder {
        return TxBuilder(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): TxBuilder {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: TxBuilder) = 8UL

    override fun write(value: TxBuilder, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
