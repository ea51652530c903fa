/*
 * A sealed hierarchy of six amount-parsing errors, of which only InvalidCharacter carries data, is
 * built from a Rust call's error buffer through the companion ErrorHandler.
 */
package org.pelrador

sealed class ParseAmountException: kotlin.Exception() {
    
    class InputTooLarge(
        
    ) : ParseAmountException() {
        /**
         * Every variant without data reports an empty message, so callers can tell these apart
         * only by their type.
         */
        override val message
            get() = ""
    }
    
    class InvalidCharacter(
        val `errorMessage`: kotlin.String
        ) : ParseAmountException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }
    
    class MissingDigits(
        
    ) : ParseAmountException() {
        override val message
            get() = ""
    }
    
    class OtherParseAmountErr(
        
    ) : ParseAmountException() {
        override val message
            get() = ""
    }
    
    class OutOfRange(
        
    ) : ParseAmountException() {
        override val message
            get() = ""
    }
    
    class TooPrecise(
        
    ) : ParseAmountException() {
        override val message
            get() = ""
    }
    
    

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<ParseAmountException> {
        /**
         * Decoding of the error buffer is left to FfiConverterTypeParseAmountError, so which
         * subclass is returned depends on that converter.
         */
        override fun lift(error_buf: RustBuffer.ByValue): ParseAmountException = FfiConverterTypeParseAmountError.lift(error_buf)
    }
}
