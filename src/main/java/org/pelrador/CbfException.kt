/*
 * Turns the error the native side reports when the compact block filter node has stopped into a
 * Kotlin exception. It decodes that error from a buffer that starts with a 4-byte variant tag.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * The compact block filter node has stopped.
 */
sealed class CbfException: kotlin.Exception() {
    class NodeStopped(
    ) : CbfException() {
        override val message
            get() = ""
    }

    /**
     * Native calls that fail hand their error buffer here, and it is decoded through
     * FfiConverterTypeCbfError.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CbfException> {
        override fun lift(error_buf: RustBuffer.ByValue): CbfException = FfiConverterTypeCbfError.lift(error_buf)
    }
}

public object FfiConverterTypeCbfError : FfiConverterRustBuffer<CbfException>{
    override fun read(buf: ByteBuffer): CbfException {
        // Tag 1 is the only valid value. Any other tag means the buffer does not hold this error
        // type, so it throws.
        return when(buf.getInt()) {
            1 -> CbfException.NodeStopped()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Only the 4-byte tag is sent, because NodeStopped carries no fields.
     */
    override fun allocationSize(value: CbfException): ULong {
        return when(value) {
            is CbfException.NodeStopped -> (
                4UL
            )
        }
    }

    override fun write(value: CbfException, buf: ByteBuffer) {
        when(value) {
            is CbfException.NodeStopped -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
