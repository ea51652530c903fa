/*
 * An error type for failed transaction parsing, with five variants that carry no fields. The
 * ErrorHandler companion turns an error buffer from a Rust call into one of them through
 * FfiConverterTypeTransactionError. That converter encodes each variant as nothing more than an
 * Int tag from 1 to 5, so a round trip keeps only which variant it was.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why transaction bytes did not parse.
 */
sealed class TransactionException: kotlin.Exception() {
    /**
     * The variants take no constructor arguments, so the tag alone identifies them and nothing
     * more is read or written.
     */
    class Io(
    ) : TransactionException() {
        override val message
            get() = ""
    }

    class OversizedVectorAllocation(
    ) : TransactionException() {
        override val message
            get() = ""
    }

    class NonMinimalVarInt(
    ) : TransactionException() {
        override val message
            get() = ""
    }

    class ParseFailed(
    ) : TransactionException() {
        override val message
            get() = ""
    }

    class OtherTransactionErr(
    ) : TransactionException() {
        override val message
            get() = ""
    }

    /**
     * Serves as the error handler for Rust calls; it lifts error_buf through the converter below.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<TransactionException> {
        override fun lift(error_buf: RustBuffer.ByValue): TransactionException = FfiConverterTypeTransactionError.lift(error_buf)
    }
}

public object FfiConverterTypeTransactionError : FfiConverterRustBuffer<TransactionException>{
    override fun read(buf: ByteBuffer): TransactionException {
        // Reads one Int tag. For example, 4 yields ParseFailed, while 0, 6 or any other value
        // throws.
        return when(buf.getInt()) {
            1 -> TransactionException.Io()
            2 -> TransactionException.OversizedVectorAllocation()
            3 -> TransactionException.NonMinimalVarInt()
            4 -> TransactionException.ParseFailed()
            5 -> TransactionException.OtherTransactionErr()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant costs exactly 4 bytes, the size of the Int tag, because none has fields.
     */
    override fun allocationSize(value: TransactionException): ULong {
        return when(value) {
            is TransactionException.Io -> (
                4UL
            )
            is TransactionException.OversizedVectorAllocation -> (
                4UL
            )
            is TransactionException.NonMinimalVarInt -> (
                4UL
            )
            is TransactionException.ParseFailed -> (
                4UL
            )
            is TransactionException.OtherTransactionErr -> (
                4UL
            )
        }
    }

    override fun write(value: TransactionException, buf: ByteBuffer) {
        // The tags written here must stay equal to those read above, or a round trip would return
        // a different variant.
        when(value) {
            is TransactionException.Io -> {
                buf.putInt(1)
                Unit
            }
            is TransactionException.OversizedVectorAllocation -> {
                buf.putInt(2)
                Unit
            }
            is TransactionException.NonMinimalVarInt -> {
                buf.putInt(3)
                Unit
            }
            is TransactionException.ParseFailed -> {
                buf.putInt(4)
                Unit
            }
            is TransactionException.OtherTransactionErr -> {
                buf.putInt(5)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
