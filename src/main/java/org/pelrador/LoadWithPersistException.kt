/*
 * Models three ways loading a wallet with a persister can fail, and carries them across the Rust
 * boundary as a tagged buffer. The converter reads a 4-byte tag (1 Persist, 2 InvalidChangeSet, 3
 * CouldNotLoad) and then that variant's fields, and write produces the same layout, so read, write
 * and allocationSize must change together. The ErrorHandler companion lets Rust calls that report
 * this error turn the returned error buffer into a thrown exception.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a wallet could not be loaded.
 */
sealed class LoadWithPersistException: kotlin.Exception() {
    class Persist(
        val `errorMessage`: String,
    ) : LoadWithPersistException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class InvalidChangeSet(
        val `errorMessage`: String,
    ) : LoadWithPersistException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * Has no fields, so its message is empty and it is encoded as its tag alone.
     */
    class CouldNotLoad(
    ) : LoadWithPersistException() {
        override val message
            get() = ""
    }

    /**
     * Passed to Rust calls that can fail with this error, so that they can lift the error buffer
     * into one of the subclasses.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<LoadWithPersistException> {
        override fun lift(error_buf: RustBuffer.ByValue): LoadWithPersistException = FfiConverterTypeLoadWithPersistError.lift(error_buf)
    }
}

public object FfiConverterTypeLoadWithPersistError : FfiConverterRustBuffer<LoadWithPersistException>{
    override fun read(buf: ByteBuffer): LoadWithPersistException {
        // Any tag other than 1 to 3 means the buffer does not match this layout, and reading fails
        // with a RuntimeException.
        return when(buf.getInt()) {
            1 -> LoadWithPersistException.Persist(
                FfiConverterString.read(buf),
                )
            2 -> LoadWithPersistException.InvalidChangeSet(
                FfiConverterString.read(buf),
                )
            3 -> LoadWithPersistException.CouldNotLoad()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * The size is the 4-byte tag plus the encoded fields; for example, CouldNotLoad needs exactly
     * 4 bytes, and Persist needs 4 plus the string's encoded size.
     */
    override fun allocationSize(value: LoadWithPersistException): ULong {
        return when(value) {
            is LoadWithPersistException.Persist -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is LoadWithPersistException.InvalidChangeSet -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is LoadWithPersistException.CouldNotLoad -> (
                4UL
            )
        }
    }

    /**
     * Each branch writes the same tag that read expects, followed by the same fields in the same
     * order.
     */
    override fun write(value: LoadWithPersistException, buf: ByteBuffer) {
        when(value) {
            is LoadWithPersistException.Persist -> {
                buf.putInt(1)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is LoadWithPersistException.InvalidChangeSet -> {
                buf.putInt(2)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is LoadWithPersistException.CouldNotLoad -> {
                buf.putInt(3)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
