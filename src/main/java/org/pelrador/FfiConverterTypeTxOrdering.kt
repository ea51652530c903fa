/*
 * Encodes TxOrdering as a 4-byte Int of ordinal plus one, and read subtracts one, so 1 decodes to
 * the first constant.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxOrdering : FfiConverterRustBuffer<TxOrdering> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0 gives index -1, and any too-large Int also fails indexing; both are rethrown
        // from the catch.
        TxOrdering.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TxOrdering) = 4UL

    override fun write(value: TxOrdering, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
