/*
 * Maps the PSBT errors that cross the FFI boundary to Kotlin exceptions and back. Each error is a
 * 4-byte tag from 1 to 4, followed by the fields of its case. FfiConverterTypePsbtError reads,
 * sizes and writes that layout. The companion ErrorHandler hands a failed call's error buffer to
 * the converter's lift. The tag numbers in read and write must stay paired, and allocationSize
 * must count exactly the bytes that write puts.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Errors of PSBT operations.
 */
sealed class PsbtException: kotlin.Exception() {
    class MissingUtxo(
    ) : PsbtException() {
        override val message
            get() = ""
    }

    class NegativeFee(
    ) : PsbtException() {
        override val message
            get() = ""
    }

    class UnexpectedUnsignedTx(
    ) : PsbtException() {
        override val message
            get() = ""
    }

    class OtherPsbtErr(
        val `errorMessage`: String,
    ) : PsbtException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PsbtException> {
        override fun lift(error_buf: RustBuffer.ByValue): PsbtException = FfiConverterTypePsbtError.lift(error_buf)
    }
}

public object FfiConverterTypePsbtError : FfiConverterRustBuffer<PsbtException>{
    override fun read(buf: ByteBuffer): PsbtException {
        // The tag is read first and decides which fields follow. Any tag outside 1 to 4 throws
        // rather than guessing a case.
        return when(buf.getInt()) {
            1 -> PsbtException.MissingUtxo()
            2 -> PsbtException.NegativeFee()
            3 -> PsbtException.UnexpectedUnsignedTx()
            4 -> PsbtException.OtherPsbtErr(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Each case costs 4 bytes for its tag, and only OtherPsbtErr adds the size of its message. So
     * NegativeFee needs 4 bytes, while OtherPsbtErr needs 4 plus whatever the string converter
     * reports for its message.
     */
    override fun allocationSize(value: PsbtException): ULong {
        return when(value) {
            is PsbtException.MissingUtxo -> (
                4UL
            )
            is PsbtException.NegativeFee -> (
                4UL
            )
            is PsbtException.UnexpectedUnsignedTx -> (
                4UL
            )
            is PsbtException.OtherPsbtErr -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
        }
    }

    override fun write(value: PsbtException, buf: ByteBuffer) {
        when(value) {
            is PsbtException.MissingUtxo -> {
                buf.putInt(1)
                Unit
            }
            is PsbtException.NegativeFee -> {
                buf.putInt(2)
                Unit
            }
            is PsbtException.UnexpectedUnsignedTx -> {
                buf.putInt(3)
                Unit
            }
            is PsbtException.OtherPsbtErr -> {
                buf.putInt(4)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
