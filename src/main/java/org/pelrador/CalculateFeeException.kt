/*
 * Models the two ways a fee calculation can fail and turns a native error buffer into the matching
 * Kotlin exception. ErrorHandler hands the buffer to the converter, which reads an int tag, 1 for
 * missing outputs and 2 for a negative fee, and then reads that variant's payload. write and
 * allocationSize use the same tags, so the tag numbers must stay in step across all three methods.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a fee could not be worked out.
 */
sealed class CalculateFeeException: kotlin.Exception() {
    class MissingTxOut(
        val `outPoints`: List<OutPoint>,
    ) : CalculateFeeException() {
        /**
         * The message is rebuilt from the field on each access, so the list of outpoints appears
         * in its toString form.
         */
        override val message
            get() = "outPoints=${ `outPoints` }"
    }

    class NegativeFee(
        val `amount`: String,
    ) : CalculateFeeException() {
        override val message
            get() = "amount=${ `amount` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CalculateFeeException> {
        override fun lift(error_buf: RustBuffer.ByValue): CalculateFeeException = FfiConverterTypeCalculateFeeError.lift(error_buf)
    }
}

public object FfiConverterTypeCalculateFeeError : FfiConverterRustBuffer<CalculateFeeException>{
    override fun read(buf: ByteBuffer): CalculateFeeException {
        // Any tag other than 1 or 2 means the buffer does not match this error type, and decoding
        // stops with a RuntimeException.
        return when(buf.getInt()) {
            1 -> CalculateFeeException.MissingTxOut(
                FfiConverterSequenceTypeOutPoint.read(buf),
                )
            2 -> CalculateFeeException.NegativeFee(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: CalculateFeeException): ULong {
        return when(value) {
            is CalculateFeeException.MissingTxOut -> (
                4UL
                + FfiConverterSequenceTypeOutPoint.allocationSize(value.`outPoints`)
            )
            is CalculateFeeException.NegativeFee -> (
                4UL
                + FfiConverterString.allocationSize(value.`amount`)
            )
        }
    }

    override fun write(value: CalculateFeeException, buf: ByteBuffer) {
        when(value) {
            is CalculateFeeException.MissingTxOut -> {
                buf.putInt(1)
                FfiConverterSequenceTypeOutPoint.write(value.`outPoints`, buf)
                Unit
            }
            is CalculateFeeException.NegativeFee -> {
                buf.putInt(2)
                FfiConverterString.write(value.`amount`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
