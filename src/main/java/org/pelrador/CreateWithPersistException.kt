/*
 * Lists why creating a persisted wallet can fail, and converts each case to and from a tagged
 * buffer. Persist is tag 1, DataAlreadyExists is 2 and Descriptor is 3. Persist and Descriptor are
 * each followed by an error message string. The same tag numbers appear in read, allocationSize
 * and write, and they must stay aligned.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a wallet could not be created.
 */
sealed class CreateWithPersistException: kotlin.Exception() {
    class Persist(
        val `errorMessage`: String,
    ) : CreateWithPersistException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class DataAlreadyExists(
    ) : CreateWithPersistException() {
        override val message
            get() = ""
    }

    class Descriptor(
        val `errorMessage`: String,
    ) : CreateWithPersistException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * Decodes error buffers from failed native calls through
     * FfiConverterTypeCreateWithPersistError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CreateWithPersistException> {
        override fun lift(error_buf: RustBuffer.ByValue): CreateWithPersistException = FfiConverterTypeCreateWithPersistError.lift(error_buf)
    }
}

public object FfiConverterTypeCreateWithPersistError : FfiConverterRustBuffer<CreateWithPersistException>{
    override fun read(buf: ByteBuffer): CreateWithPersistException {
        // Tags outside 1 to 3 throw. A valid tag is followed only by the fields of its variant.
        return when(buf.getInt()) {
            1 -> CreateWithPersistException.Persist(
                FfiConverterString.read(buf),
                )
            2 -> CreateWithPersistException.DataAlreadyExists()
            3 -> CreateWithPersistException.Descriptor(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: CreateWithPersistException): ULong {
        // For example, DataAlreadyExists takes only the 4-byte tag, while Persist adds the string
        // converter's size for its message.
        return when(value) {
            is CreateWithPersistException.Persist -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
            is CreateWithPersistException.DataAlreadyExists -> (
                4UL
            )
            is CreateWithPersistException.Descriptor -> (
                4UL
                + FfiConverterString.allocationSize(value.`errorMessage`)
            )
        }
    }

    /**
     * If write emitted a tag that differs from read's mapping, one error would be decoded as
     * another on the far side.
     */
    override fun write(value: CreateWithPersistException, buf: ByteBuffer) {
        when(value) {
            is CreateWithPersistException.Persist -> {
                buf.putInt(1)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
            is CreateWithPersistException.DataAlreadyExists -> {
                buf.putInt(2)
                Unit
            }
            is CreateWithPersistException.Descriptor -> {
                buf.putInt(3)
                FfiConverterString.write(value.`errorMessage`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
