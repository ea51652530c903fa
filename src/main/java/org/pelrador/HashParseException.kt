/*
 * Defines the two errors a hash parse can raise, an invalid length and an invalid hex string, and
 * converts them to and from a byte buffer. The companion ErrorHandler lifts an error buffer
 * through FfiConverterTypeHashParseError. Each variant is written as a 4-byte tag, 1 or 2,
 * followed by its single field.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a hash did not parse.
 */
sealed class HashParseException: kotlin.Exception() {
    class InvalidHash(
        val `len`: UInt,
    ) : HashParseException() {
        /**
         * The message shows only the length. For example, InvalidHash(31u) gives "len=31".
         */
        override val message
            get() = "len=${ `len` }"
    }

    class InvalidHexString(
        val `hex`: String,
    ) : HashParseException() {
        override val message
            get() = "hex=${ `hex` }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<HashParseException> {
        override fun lift(error_buf: RustBuffer.ByValue): HashParseException = FfiConverterTypeHashParseError.lift(error_buf)
    }
}

public object FfiConverterTypeHashParseError : FfiConverterRustBuffer<HashParseException>{
    override fun read(buf: ByteBuffer): HashParseException {
        // Any tag other than 1 or 2 throws a RuntimeException.
        return when(buf.getInt()) {
            1 -> HashParseException.InvalidHash(
                FfiConverterUInt.read(buf),
                )
            2 -> HashParseException.InvalidHexString(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * InvalidHash takes 4 tag bytes plus 4 for the UInt, 8 bytes in all. InvalidHexString takes 4
     * bytes plus the size of its string.
     */
    override fun allocationSize(value: HashParseException): ULong {
        return when(value) {
            is HashParseException.InvalidHash -> (
                4UL
                + FfiConverterUInt.allocationSize(value.`len`)
            )
            is HashParseException.InvalidHexString -> (
                4UL
                + FfiConverterString.allocationSize(value.`hex`)
            )
        }
    }

    override fun write(value: HashParseException, buf: ByteBuffer) {
        when(value) {
            is HashParseException.InvalidHash -> {
                buf.putInt(1)
                FfiConverterUInt.write(value.`len`, buf)
                Unit
            }
            is HashParseException.InvalidHexString -> {
                buf.putInt(2)
                FfiConverterString.write(value.`hex`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
