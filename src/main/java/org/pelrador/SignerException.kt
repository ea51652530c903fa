/*
 * Converts signing errors between an FFI buffer and Kotlin exceptions. There are six cases, each
 * led by a 4-byte tag from 1 to 6. The first four carry no data, while External and Psbt each
 * carry one message string. FfiConverterTypeSignerError reads, sizes and writes this layout, and
 * the companion ErrorHandler lifts a failed call's error buffer through it. Adding or renumbering
 * a case means changing read, allocationSize and write together.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why the wallet could not sign a PSBT.
 */
sealed class SignerException: kotlin.Exception() {
    class MissingKey(
    ) : SignerException() {
        override val message
            get() = ""
    }

    class MissingNonWitnessUtxo(
    ) : SignerException() {
        override val message
            get() = ""
    }

    class MissingWitnessUtxo(
    ) : SignerException() {
        override val message
            get() = ""
    }

    class InputIndexOutOfRange(
    ) : SignerException() {
        override val message
            get() = ""
    }

    class External(
        val `errorMessage`: String,
    ) : SignerException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Psbt(
        val `errorMessage`: String,
    ) : SignerException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SignerException> {
        override fun lift(error_buf: RustBuffer.ByValue): SignerException = FfiConverterTypeSignerError.lift(error_buf)
    }
}

public object FfiConverterTypeSignerError : FfiConverterRustBuffer<SignerException>{
    override fun read(buf: ByteBuffer): SignerException {
        // The tag alone picks the case, so External (5) and Psbt (6), which both hold a string,
        // are told apart only by number. An unknown tag throws.
        return when(buf.getInt()) {
            1 -> SignerException.MissingKey()
            2 -> SignerException.MissingNonWitnessUtxo()
            3 -> SignerException.MissingWitnessUtxo()
            4 -> SignerException.InputIndexOutOfRange()
            5 -> SignerException.External(
                FfiConverterString.read(buf),
                )
            6 -> SignerException.Psbt(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Cases without data need only their 4-byte tag, while the two message cases add the size of
     * their string. So MissingKey costs 4, and External with message m costs 4 plus the size of m.
     */
    override fun allocationSize(value: SignerException): ULong {
        return when(value) {
            is SignerException.MissingKey -> (
                4UL
            )
            is SignerException.MissingNonWitnessUtxo -> (
                4UL
            )
            is SignerException.MissingWitnessUtxo -> (
                4UL
            )
            is SignerException.InputIndexOutOfRange -> (
                4UL
            )
            is SignerException.External -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is SignerException.Psbt -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
        }
    }

    /**
     * Each branch writes the tag that read maps back to the same case, followed by any message.
     * The trailing let turns the when into an expression, so the compiler rejects a missing case.
     */
    override fun write(value: SignerException, buf: ByteBuffer) {
        when(value) {
            is SignerException.MissingKey -> {
                buf.putInt(1)
                Unit
            }
            is SignerException.MissingNonWitnessUtxo -> {
                buf.putInt(2)
                Unit
            }
            is SignerException.MissingWitnessUtxo -> {
                buf.putInt(3)
                Unit
            }
            is SignerException.InputIndexOutOfRange -> {
                buf.putInt(4)
                Unit
            }
            is SignerException.External -> {
                buf.putInt(5)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is SignerException.Psbt -> {
                buf.putInt(6)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
