/*
 * Defines the errors the Electrum client can raise as a sealed hierarchy, so a when over them can
 * be exhaustive. Variants that carry data expose it as a property and build message from it on
 * each access; the rest carry no fields. Lifting from the Rust side goes through the ErrorHandler
 * companion, which delegates to FfiConverterTypeElectrumError.
 */
package org.pelrador

/**
 * Errors of the Electrum client.
 */
sealed class ElectrumException: kotlin.Exception() {
    /**
     * Every errorMessage variant formats its message the same way: IoException("timeout") has the
     * message errorMessage=timeout.
     */
    class IoException(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Json(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Hex(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Protocol(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Bitcoin(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * Variants with no fields, such as AlreadySubscribed and NotSubscribed, are told apart only by
     * their class.
     */
    class AlreadySubscribed(
    ) : ElectrumException() {
        override val message
            get() = ""
    }

    class NotSubscribed(
    ) : ElectrumException() {
        override val message
            get() = ""
    }

    class InvalidResponse(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class Message(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * This is the only variant whose field is domain rather than errorMessage, so its message
     * reads domain=<value>.
     */
    class InvalidDnsNameException(
        val `domain`: String,
    ) : ElectrumException() {
        override val message
            get() = "domain=${ `domain` }"
    }

    class MissingDomain(
    ) : ElectrumException() {
        override val message
            get() = ""
    }

    class AllAttemptsErrored(
    ) : ElectrumException() {
        override val message
            get() = ""
    }

    class SharedIoException(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class CouldntLockReader(
    ) : ElectrumException() {
        override val message
            get() = ""
    }

    class Mpsc(
    ) : ElectrumException() {
        override val message
            get() = ""
    }

    class CouldNotCreateConnection(
        val `errorMessage`: String,
    ) : ElectrumException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class RequestAlreadyConsumed(
    ) : ElectrumException() {
        override val message
            get() = ""
    }

    /**
     * Named ErrorHandler so the class object itself can be handed to a call expecting a
     * UniffiRustCallStatusErrorHandler, which uses lift to turn the error buffer into an
     * exception.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<ElectrumException> {
        override fun lift(error_buf: RustBuffer.ByValue): ElectrumException = FfiConverterTypeElectrumError.lift(error_buf)
    }
}

