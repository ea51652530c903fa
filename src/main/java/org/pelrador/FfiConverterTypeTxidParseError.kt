package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxidParseError : FfiConverterRustBuffer<TxidParseException> {
    override fun read(buf: ByteBuffer): TxidParseException {
        // Variant tags start at 1; InvalidTxid is the only variant, so any other tag throws.
        return when (buf.getInt()) {
            1 -> TxidParseException.InvalidTxid(
                FfiConverterString.read(buf)
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: TxidParseException) = when(value) {
        is TxidParseException.InvalidTxid -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.txid)
        )
    }

    override fun write(value: TxidParseException, buf: ByteBuffer) {
        when(value) {
            is TxidParseException.InvalidTxid -> {
                // This tag must equal the one read matches and is counted in the 4 bytes
                // allocationSize adds.
                buf.putInt(1)
                FfiConverterString.write(value.txid, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
