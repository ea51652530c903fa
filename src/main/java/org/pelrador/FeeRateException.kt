/*
 * Defines the one failure FeeRate.fromSatPerVb can report, and its byte form: a single 4-byte tag
 * of 1 with no payload.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A fee rate out of range.
 */
sealed class FeeRateException: kotlin.Exception() {
    class ArithmeticOverflow(
    ) : FeeRateException() {
        override val message
            get() = ""
    }

    /**
     * fromSatPerVb passes this companion to uniffiRustCallWithError, and its lift reads the error
     * buffer through FfiConverterTypeFeeRateError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FeeRateException> {
        override fun lift(error_buf: RustBuffer.ByValue): FeeRateException = FfiConverterTypeFeeRateError.lift(error_buf)
    }
}

public object FfiConverterTypeFeeRateError : FfiConverterRustBuffer<FeeRateException>{
    override fun read(buf: ByteBuffer): FeeRateException {
        // Any tag other than 1 throws RuntimeException, since no other variant exists.
        return when(buf.getInt()) {
            1 -> FeeRateException.ArithmeticOverflow()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Returns exactly 4 bytes, the size of the tag that write puts.
     */
    override fun allocationSize(value: FeeRateException): ULong {
        return when(value) {
            is FeeRateException.ArithmeticOverflow -> (
                4UL
            )
        }
    }

    override fun write(value: FeeRateException, buf: ByteBuffer) {
        when(value) {
            is FeeRateException.ArithmeticOverflow -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
