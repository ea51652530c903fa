/*
 * Carries a finalize failure across the FFI as a single case, InputError, tagged 1 and followed by
 * its reason string and input index. The companion ErrorHandler lifts an error buffer through
 * FfiConverterTypePsbtFinalizeError. That converter's read, allocationSize and write must keep the
 * fields in the same order, reason before index.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why an input of a PSBT could not be finalized.
 */
sealed class PsbtFinalizeException: kotlin.Exception() {
    class InputError(
        val `reason`: String,
        val `index`: UInt,
    ) : PsbtFinalizeException() {
        override val message
            get() = "reason=${ `reason` }, index=${ `index` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PsbtFinalizeException> {
        override fun lift(error_buf: RustBuffer.ByValue): PsbtFinalizeException = FfiConverterTypePsbtFinalizeError.lift(error_buf)
    }
}

public object FfiConverterTypePsbtFinalizeError : FfiConverterRustBuffer<PsbtFinalizeException>{
    override fun read(buf: ByteBuffer): PsbtFinalizeException {
        return when(buf.getInt()) {
            // The reason must be read before the index because write puts them in that order.
            // Swapping either side would misparse the buffer.
            1 -> PsbtFinalizeException.InputError(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * The size is 4 bytes of tag plus the sizes the string and UInt converters report for the two
     * fields.
     */
    override fun allocationSize(value: PsbtFinalizeException): ULong {
        return when(value) {
            is PsbtFinalizeException.InputError -> (
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
                + FfiConverterUInt.allocationSize(value.`index`)
            )
        }
    }

    override fun write(value: PsbtFinalizeException, buf: ByteBuffer) {
        when(value) {
            is PsbtFinalizeException.InputError -> {
                buf.putInt(1)
                FfiConverterString.write(value.`reason`, buf)
                FfiConverterUInt.write(value.`index`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
