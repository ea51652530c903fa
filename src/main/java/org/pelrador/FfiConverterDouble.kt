/*
 * Passes Double values across the FFI unchanged, and reads or writes them as eight-byte values
 * inside a ByteBuffer for buffer-encoded data.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterDouble: FfiConverter<Double, Double> {
    override fun lift(value: Double) = value

    override fun read(buf: ByteBuffer): Double {
        return buf.double
    }

    override fun lower(value: Double) = value

    override fun allocationSize(value: Double) = 8UL

    override fun write(value: Double, buf: ByteBuffer) {
        buf.putDouble(value)
    }
}
