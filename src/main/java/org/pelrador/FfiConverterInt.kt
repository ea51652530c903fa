/*
 * Passes Int values across the FFI unchanged and stores each as four bytes when serialized into a
 * ByteBuffer.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterInt: FfiConverter<Int, Int> {
    override fun lift(value: Int) = value

    override fun read(buf: ByteBuffer): Int {
        return buf.int
    }

    override fun lower(value: Int) = value

    override fun allocationSize(value: Int) = 4UL

    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}
