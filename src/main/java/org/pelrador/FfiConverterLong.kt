/*
 * Passes Long values across the FFI unchanged; serialized into a ByteBuffer, each takes eight
 * bytes, as allocationSize reports.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterLong: FfiConverter<Long, Long> {
    override fun lift(value: Long) = value

    override fun read(buf: ByteBuffer): Long {
        return buf.long
    }

    override fun lower(value: Long) = value

    override fun allocationSize(value: Long) = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}
