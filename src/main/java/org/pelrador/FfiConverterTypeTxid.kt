/*
 * Passes Txid as a Long handle: lower emits value.uniffiCloneHandle() and lift wraps a Long into a
 * Txid, while read and write move that Long through an 8-byte slot.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxid: FfiConverter<Txid, Long> {
    override fun lower(value: Txid): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Txid {
        return Txid(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Txid {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Txid) = 8UL

    override fun write(value: Txid, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
