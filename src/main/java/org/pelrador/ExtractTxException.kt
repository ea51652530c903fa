/*
 * Defines why a transaction could not be extracted from a PSBT and converts those errors to and
 * from the Rust byte form. read takes a 4-byte tag and, only for AbsurdFeeRate, a ULong after it.
 * write and allocationSize follow the same layout, and the ErrorHandler companion reaches read
 * through lift.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a transaction could not be extracted from a PSBT.
 */
sealed class ExtractTxException: kotlin.Exception() {
    /**
     * feeRate is the only payload among the four variants and appears in message as feeRate=<n>.
     */
    class AbsurdFeeRate(
        val `feeRate`: ULong,
    ) : ExtractTxException() {
        override val message
            get() = "feeRate=${ `feeRate` }"
    }

    class MissingInputValue(
    ) : ExtractTxException() {
        override val message
            get() = ""
    }

    class SendingTooMuch(
    ) : ExtractTxException() {
        override val message
            get() = ""
    }

    class OtherExtractTxErr(
    ) : ExtractTxException() {
        override val message
            get() = ""
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<ExtractTxException> {
        override fun lift(error_buf: RustBuffer.ByValue): ExtractTxException = FfiConverterTypeExtractTxError.lift(error_buf)
    }
}

public object FfiConverterTypeExtractTxError : FfiConverterRustBuffer<ExtractTxException>{
    override fun read(buf: ByteBuffer): ExtractTxException {
        // Tags run from 1 to 4 in declaration order, and any other tag throws RuntimeException.
        return when(buf.getInt()) {
            1 -> ExtractTxException.AbsurdFeeRate(
                FfiConverterULong.read(buf),
                )
            2 -> ExtractTxException.MissingInputValue()
            3 -> ExtractTxException.SendingTooMuch()
            4 -> ExtractTxException.OtherExtractTxErr()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Only AbsurdFeeRate adds to the 4-byte tag, by whatever FfiConverterULong reports as the size
     * of its value.
     */
    override fun allocationSize(value: ExtractTxException): ULong {
        return when(value) {
            is ExtractTxException.AbsurdFeeRate -> (
                4UL
                + FfiConverterULong.allocationSize(value.`feeRate`)
            )
            is ExtractTxException.MissingInputValue -> (
                4UL
            )
            is ExtractTxException.SendingTooMuch -> (
                4UL
            )
            is ExtractTxException.OtherExtractTxErr -> (
                4UL
            )
        }
    }

    /**
     * The tag is written before feeRate because read consumes them in that order: AbsurdFeeRate(5)
     * becomes int 1 followed by the ULong 5.
     */
    override fun write(value: ExtractTxException, buf: ByteBuffer) {
        when(value) {
            is ExtractTxException.AbsurdFeeRate -> {
                buf.putInt(1)
                FfiConverterULong.write(value.`feeRate`, buf)
                Unit
            }
            is ExtractTxException.MissingInputValue -> {
                buf.putInt(2)
                Unit
            }
            is ExtractTxException.SendingTooMuch -> {
                buf.putInt(3)
                Unit
            }
            is ExtractTxException.OtherExtractTxErr -> {
                buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
