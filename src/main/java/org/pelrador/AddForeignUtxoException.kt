package org.pelrador

import java.nio.ByteBuffer

/**
 * Why a foreign UTXO was refused.
 */
sealed class AddForeignUtxoException: kotlin.Exception() {
    class InvalidTxid(
        val `txid`: String,
    ) : AddForeignUtxoException() {
        override val message
            get() = "txid=${ `txid` }"
    }

    class MissingUtxo(
    ) : AddForeignUtxoException() {
        override val message
            get() = ""
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<AddForeignUtxoException> {
        override fun lift(error_buf: RustBuffer.ByValue): AddForeignUtxoException = FfiConverterTypeAddForeignUtxoError.lift(error_buf)
    }
}

public object FfiConverterTypeAddForeignUtxoError : FfiConverterRustBuffer<AddForeignUtxoException>{
    override fun read(buf: ByteBuffer): AddForeignUtxoException {
        return when(buf.getInt()) {
            1 -> AddForeignUtxoException.InvalidTxid(
                FfiConverterString.read(buf),
                )
            2 -> AddForeignUtxoException.MissingUtxo()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: AddForeignUtxoException): ULong {
        return when(value) {
            is AddForeignUtxoException.InvalidTxid -> (
                4UL
                + FfiConverterString.allocationSize(value.`txid`)
            )
            is AddForeignUtxoException.MissingUtxo -> (
                4UL
            )
        }
    }

    override fun write(value: AddForeignUtxoException, buf: ByteBuffer) {
        when(value) {
            is AddForeignUtxoException.InvalidTxid -> {
                buf.putInt(1)
                FfiConverterString.write(value.`txid`, buf)
                Unit
            }
            is AddForeignUtxoException.MissingUtxo -> {
                buf.putInt(2)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
