/*
 * Passes Transaction objects across the boundary as 8-byte handles. lower and write send a cloned
 * handle taken from the object, and lift and read wrap a received handle in a new Transaction.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTransaction: FfiConverter<Transaction, Long> {
    override fun lower(value: Transaction): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Transaction {
        return Transaction(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Transaction {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Transaction) = 8UL

    override fun write(value: Transaction, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
