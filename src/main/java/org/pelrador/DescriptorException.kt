/*
 * Defines the errors a descriptor parse can raise and converts them to and from the byte form used
 * across the Rust boundary. When a Rust call fails, the ErrorHandler companion hands the error
 * buffer to FfiConverterTypeDescriptorError, whose read takes a 4-byte tag and then one string for
 * every variant except InvalidDescriptorChecksum. write and allocationSize follow the same layout
 * as read, so all three must change together. A tag or field order changed in only one of them
 * breaks the round trip.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a descriptor did not parse.
 */
sealed class DescriptorException: kotlin.Exception() {
    class InvalidDescriptorChecksum(
    ) : DescriptorException() {
        override val message
            get() = ""
    }

    /**
     * Key, Policy, Miniscript and Generic each carry one string. Their getter builds message on
     * each access, so an errorMessage of "bad" reads as errorMessage=bad.
     */
    class Key(
        val `errorMessage`: String,
    ) : DescriptorException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Policy(
        val `errorMessage`: String,
    ) : DescriptorException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Miniscript(
        val `errorMessage`: String,
    ) : DescriptorException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Generic(
        val `errorMessage`: String,
    ) : DescriptorException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * Naming the companion ErrorHandler lets DescriptorException itself be passed wherever a
     * UniffiRustCallStatusErrorHandler is expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DescriptorException> {
        override fun lift(error_buf: RustBuffer.ByValue): DescriptorException = FfiConverterTypeDescriptorError.lift(error_buf)
    }
}

public object FfiConverterTypeDescriptorError : FfiConverterRustBuffer<DescriptorException>{
    override fun read(buf: ByteBuffer): DescriptorException {
        // Tags are 1-based and follow declaration order. A tag outside 1 to 5 throws
        // RuntimeException instead of returning a variant.
        return when(buf.getInt()) {
            1 -> DescriptorException.InvalidDescriptorChecksum()
            2 -> DescriptorException.Key(
                FfiConverterString.read(buf),
                )
            3 -> DescriptorException.Policy(
                FfiConverterString.read(buf),
                )
            4 -> DescriptorException.Miniscript(
                FfiConverterString.read(buf),
                )
            5 -> DescriptorException.Generic(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * The size is the 4-byte tag plus, where a string follows, that string's allocationSize. The
     * total must cover at least what write emits.
     */
    override fun allocationSize(value: DescriptorException): ULong {
        return when(value) {
            is DescriptorException.InvalidDescriptorChecksum -> (
                4UL
            )
            is DescriptorException.Key -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is DescriptorException.Policy -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is DescriptorException.Miniscript -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is DescriptorException.Generic -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
        }
    }

    /**
     * Writes the tag and then the string, in the order read consumes them: Key("x") becomes int 2
     * followed by the string "x".
     */
    override fun write(value: DescriptorException, buf: ByteBuffer) {
        when(value) {
            is DescriptorException.InvalidDescriptorChecksum -> {
                buf.putInt(1)
                Unit
            }
            is DescriptorException.Key -> {
                buf.putInt(2)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is DescriptorException.Policy -> {
                buf.putInt(3)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is DescriptorException.Miniscript -> {
                buf.putInt(4)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is DescriptorException.Generic -> {
                buf.putInt(5)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
