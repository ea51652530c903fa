/*
 * Lists the reasons building a transaction can fail, and converts each between a Kotlin exception
 * and a tagged buffer. Each subclass has a fixed 4-byte tag, from 1 for Descriptor to 8 for
 * MissingNonWitnessUtxo, followed by its fields in declaration order. Read, allocationSize and
 * write each repeat this mapping, so they must change together. Each message getter formats the
 * fields as name=value pairs, and it is empty for variants without fields.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a transaction could not be built.
 */
sealed class CreateTxException: kotlin.Exception() {
    class Descriptor(
        val `errorMessage`: String,
    ) : CreateTxException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * The required rate is carried as text, not as a number.
     */
    class FeeRateTooLow(
        val `required`: String,
    ) : CreateTxException() {
        override val message
            get() = "required=${ `required` }"
    }

    class NoUtxosSelected(
    ) : CreateTxException() {
        override val message
            get() = ""
    }

    class OutputBelowDustLimit(
        val `index`: ULong,
    ) : CreateTxException() {
        override val message
            get() = "index=${ `index` }"
    }

    /**
     * For example, needed=5000 and available=3000 produce the message "needed=5000,
     * available=3000".
     */
    class InsufficientFunds(
        val `needed`: ULong,
        val `available`: ULong,
    ) : CreateTxException() {
        override val message
            get() = "needed=${ `needed` }, available=${ `available` }"
    }

    class NoRecipients(
    ) : CreateTxException() {
        override val message
            get() = ""
    }

    /**
     * The outpoint arrives as a String rather than as a structured type.
     */
    class UnknownUtxo(
        val `outpoint`: String,
    ) : CreateTxException() {
        override val message
            get() = "outpoint=${ `outpoint` }"
    }

    class MissingNonWitnessUtxo(
        val `outpoint`: String,
    ) : CreateTxException() {
        override val message
            get() = "outpoint=${ `outpoint` }"
    }

    /**
     * Failed native calls reach this handler, which decodes the error buffer with
     * FfiConverterTypeCreateTxError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CreateTxException> {
        override fun lift(error_buf: RustBuffer.ByValue): CreateTxException = FfiConverterTypeCreateTxError.lift(error_buf)
    }
}

public object FfiConverterTypeCreateTxError : FfiConverterRustBuffer<CreateTxException>{
    override fun read(buf: ByteBuffer): CreateTxException {
        // The tag picks the variant, and that variant's fields, if any, follow it in the buffer.
        return when(buf.getInt()) {
            1 -> CreateTxException.Descriptor(
                FfiConverterString.read(buf),
                )
            2 -> CreateTxException.FeeRateTooLow(
                FfiConverterString.read(buf),
                )
            3 -> CreateTxException.NoUtxosSelected()
            4 -> CreateTxException.OutputBelowDustLimit(
                FfiConverterULong.read(buf),
                )
            // needed is read before available, which matches the order write emits them.
            5 -> CreateTxException.InsufficientFunds(
                FfiConverterULong.read(buf),
                FfiConverterULong.read(buf),
                )
            6 -> CreateTxException.NoRecipients()
            7 -> CreateTxException.UnknownUtxo(
                FfiConverterString.read(buf),
                )
            8 -> CreateTxException.MissingNonWitnessUtxo(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * For example, InsufficientFunds needs the 4-byte tag plus the ULong converter's size twice,
     * while NoRecipients needs only the 4-byte tag.
     */
    override fun allocationSize(value: CreateTxException): ULong {
        return when(value) {
            is CreateTxException.Descriptor -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is CreateTxException.FeeRateTooLow -> (
                4UL
                + FfiConverterString.allocationSize(value.`required`)
            )
            is CreateTxException.NoUtxosSelected -> (
                4UL
            )
            is CreateTxException.OutputBelowDustLimit -> (
                4UL
                + FfiConverterULong.allocationSize(value.`index`)
            )
            is CreateTxException.InsufficientFunds -> (
                4UL
                + FfiConverterULong.allocationSize(value.`needed`)
                + FfiConverterULong.allocationSize(value.`available`)
            )
            is CreateTxException.NoRecipients -> (
                4UL
            )
            is CreateTxException.UnknownUtxo -> (
                4UL
                + FfiConverterString.allocationSize(value.`outpoint`)
            )
            is CreateTxException.MissingNonWitnessUtxo -> (
                4UL
                + FfiConverterString.allocationSize(value.`outpoint`)
            )
        }
    }

    /**
     * Writes the same tag numbers that read expects, then the fields in the same order.
     */
    override fun write(value: CreateTxException, buf: ByteBuffer) {
        when(value) {
            is CreateTxException.Descriptor -> {
                buf.putInt(1)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is CreateTxException.FeeRateTooLow -> {
                buf.putInt(2)
                FfiConverterString.write(value.`required`, buf)
                Unit
            }
            is CreateTxException.NoUtxosSelected -> {
                buf.putInt(3)
                Unit
            }
            is CreateTxException.OutputBelowDustLimit -> {
                buf.putInt(4)
                FfiConverterULong.write(value.`index`, buf)
                Unit
            }
            is CreateTxException.InsufficientFunds -> {
                buf.putInt(5)
                FfiConverterULong.write(value.`needed`, buf)
                FfiConverterULong.write(value.`available`, buf)
                Unit
            }
            is CreateTxException.NoRecipients -> {
                buf.putInt(6)
                Unit
            }
            is CreateTxException.UnknownUtxo -> {
                buf.putInt(7)
                FfiConverterString.write(value.`outpoint`, buf)
                Unit
            }
            is CreateTxException.MissingNonWitnessUtxo -> {
                buf.putInt(8)
                FfiConverterString.write(value.`outpoint`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
