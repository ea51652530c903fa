/*
 * Describes an update that fails to attach to the local chain, carrying the height involved, and
 * converts it to and from a native error buffer. The buffer holds an int tag, always 1 for the
 * single variant, followed by the height.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * An update that does not connect to the local chain.
 */
sealed class CannotConnectException: kotlin.Exception() {
    class Include(
        val `height`: UInt,
    ) : CannotConnectException() {
        override val message
            get() = "height=${ `height` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CannotConnectException> {
        override fun lift(error_buf: RustBuffer.ByValue): CannotConnectException = FfiConverterTypeCannotConnectError.lift(error_buf)
    }
}

public object FfiConverterTypeCannotConnectError : FfiConverterRustBuffer<CannotConnectException>{
    override fun read(buf: ByteBuffer): CannotConnectException {
        // Only tag 1 is known, and any other value throws instead of guessing a variant.
        return when(buf.getInt()) {
            1 -> CannotConnectException.Include(
                FfiConverterUInt.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * The 4 bytes count the int tag that write puts before the height, so the total is 4 plus the
     * height's own size.
     */
    override fun allocationSize(value: CannotConnectException): ULong {
        return when(value) {
            is CannotConnectException.Include -> (
                4UL
                + FfiConverterUInt.allocationSize(value.`height`)
            )
        }
    }

    override fun write(value: CannotConnectException, buf: ByteBuffer) {
        when(value) {
            is CannotConnectException.Include -> {
                buf.putInt(1)
                FfiConverterUInt.write(value.`height`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
