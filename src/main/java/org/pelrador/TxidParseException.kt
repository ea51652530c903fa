/*
 * Sealed exception for txid parse failures; its companion rebuilds one from a Rust error buffer.
 */
package org.pelrador

public sealed class TxidParseException: kotlin.Exception() {

    class InvalidTxid(
        val `txid`: kotlin.String) : TxidParseException() {
        /**
         * Message reads txid= followed by the rejected string.
         */
        override val message
            get() = "txid=${ `txid` }"
    }


    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<TxidParseException> {
        override fun lift(error_buf: RustBuffer.ByValue): TxidParseException = FfiConverterTypeTxidParseError.lift(error_buf)
    }
}
