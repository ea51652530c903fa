/*
 * Persistence failures have a single Reason variant carrying a message, and the companion
 * ErrorHandler lifts them from a Rust error buffer through FfiConverterTypePersistenceError.
 */
package org.pelrador

sealed class PersistenceException: kotlin.Exception() {
    
    class Reason(
        val `errorMessage`: kotlin.String
        ) : PersistenceException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }
    
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PersistenceException> {
        override fun lift(error_buf: RustBuffer.ByValue): PersistenceException = FfiConverterTypePersistenceError.lift(error_buf)
    }
}
