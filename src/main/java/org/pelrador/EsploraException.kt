/*
 * Defines the errors the Esplora client can raise as a sealed hierarchy, with each variant
 * exposing its fields and formatting them into message through a getter. Conversion from a Rust
 * error buffer goes through the ErrorHandler companion, which delegates to
 * FfiConverterTypeEsploraError.
 */
package org.pelrador

/**
 * Errors of the Esplora client.
 */
sealed class EsploraException: kotlin.Exception() {
    class Minreq(
        val `errorMessage`: String,
    ) : EsploraException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * This is the only variant with two fields, and message joins them: status 404 with
     * errorMessage "missing" reads status=404, errorMessage=missing.
     */
    class HttpResponse(
        val `status`: UShort,
        val `errorMessage`: String,
    ) : EsploraException() {
        override val message
            get() = "status=${ `status` }, errorMessage=${ `errorMessage` }"
    }

    class Parsing(
        val `errorMessage`: String,
    ) : EsploraException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class StatusCode(
        val `errorMessage`: String,
    ) : EsploraException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class BitcoinEncoding(
        val `errorMessage`: String,
    ) : EsploraException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class HexToArray(
        val `errorMessage`: String,
    ) : EsploraException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class HexToBytes(
        val `errorMessage`: String,
    ) : EsploraException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class TransactionNotFound(
    ) : EsploraException() {
        override val message
            get() = ""
    }

    /**
     * Carries a numeric height rather than text, so message reads height=<n>.
     */
    class HeaderHeightNotFound(
        val `height`: UInt,
    ) : EsploraException() {
        override val message
            get() = "height=${ `height` }"
    }

    class HeaderHashNotFound(
    ) : EsploraException() {
        override val message
            get() = ""
    }

    /**
     * InvalidHttpHeaderName and InvalidHttpHeaderValue carry the offending name or value, labelled
     * as name= or value= in message.
     */
    class InvalidHttpHeaderName(
        val `name`: String,
    ) : EsploraException() {
        override val message
            get() = "name=${ `name` }"
    }

    class InvalidHttpHeaderValue(
        val `value`: String,
    ) : EsploraException() {
        override val message
            get() = "value=${ `value` }"
    }

    class RequestAlreadyConsumed(
    ) : EsploraException() {
        override val message
            get() = ""
    }

    class InvalidResponse(
    ) : EsploraException() {
        override val message
            get() = ""
    }

    /**
     * lift turns the error buffer of a failed call into one of these variants for the caller to
     * catch.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<EsploraException> {
        override fun lift(error_buf: RustBuffer.ByValue): EsploraException = FfiConverterTypeEsploraError.lift(error_buf)
    }
}

