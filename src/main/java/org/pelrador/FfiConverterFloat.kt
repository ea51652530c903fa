/*
 * Passes Float values across the FFI unchanged; inside buffer-encoded data each one takes four
 * bytes, matching allocationSize.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterFloat: FfiConverter<Float, Float> {
    override fun lift(value: Float) = value

    override fun read(buf: ByteBuffer): Float {
        return buf.float
    }

    override fun lower(value: Float) = value

    override fun allocationSize(value: Float) = 4UL

    override fun write(value: Float, buf: ByteBuffer) {
        buf.putFloat(value)
    }
}
