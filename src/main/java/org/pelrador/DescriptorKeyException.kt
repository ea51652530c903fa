/*
 * Models descriptor key failures as a sealed exception hierarchy, so callers can match every
 * variant exhaustively; the ErrorHandler companion lifts a Rust error buffer into the matching
 * variant through FfiConverterTypeDescriptorKeyError.
 */
package org.pelrador

sealed class DescriptorKeyException(message: String): Exception(message) {
    // Each variant is a nested class
    class Parse(val `errorMessage`: String) : DescriptorKeyException("errorMessage=${ `errorMessage` }")

    class Bip32(val `errorMessage`: String) : DescriptorKeyException("errorMessage=${ `errorMessage` }")

    /**
     * This variant carries no fields, so its exception message is empty.
     */
    class InvalidKeyType() : DescriptorKeyException("")
    
    class CannotChangeWildcardType() : DescriptorKeyException("")
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DescriptorKeyException> {
        override fun lift(error_buf: RustBuffer.ByValue): DescriptorKeyException = FfiConverterTypeDescriptorKeyError.lift(error_buf)
    }
}
