/*
 * Turns a sighash parse failure into a Kotlin exception and back. It has one case, Invalid,
 * encoded as tag 1 followed by its message string. The companion ErrorHandler lifts an error
 * buffer through FfiConverterTypeSighashParseError.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A sighash type that did not parse.
 */
sealed class SighashParseException: kotlin.Exception() {
    class Invalid(
        val `errorMessage`: String,
    ) : SighashParseException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SighashParseException> {
        override fun lift(error_buf: RustBuffer.ByValue): SighashParseException = FfiConverterTypeSighashParseError.lift(error_buf)
    }
}

public object FfiConverterTypeSighashParseError : FfiConverterRustBuffer<SighashParseException>{
    override fun read(buf: ByteBuffer): SighashParseException {
        // Any tag but 1 throws, since Invalid is the only case.
        return when(buf.getInt()) {
            1 -> SighashParseException.Invalid(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Invalid needs 4 bytes of tag plus the size of its message. The when over the sealed type
     * forces any new case to be given a size here.
     */
    override fun allocationSize(value: SighashParseException): ULong {
        return when(value) {
            is SighashParseException.Invalid -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
        }
    }

    override fun write(value: SighashParseException, buf: ByteBuffer) {
        when(value) {
            is SighashParseException.Invalid -> {
                buf.putInt(1)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
