/*
 * Describes whether a transaction is confirmed or unconfirmed, and converts that choice to and
 * from a buffer. Each variant is written as a 4-byte tag, 1 for Confirmed and 2 for Unconfirmed,
 * followed by that variant's fields in declaration order. Read switches on the same tag, so the
 * numbering in read, write and allocationSize must stay in step.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Where a transaction stands: confirmed in a block or unconfirmed.
 */
sealed class ChainPosition: Disposable {
    data class Confirmed(
        val `confirmationBlockTime`: ConfirmationBlockTime,
        val `transitively`: Txid?
    ) : ChainPosition() {
        override fun destroy() {
            Disposable.destroy(this.`confirmationBlockTime`, this.`transitively`)
        }
    }
    data class Unconfirmed(
        val `timestamp`: ULong?
    ) : ChainPosition() {
        override fun destroy() {
            Disposable.destroy(this.`timestamp`)
        }
    }

    companion object
}

public object FfiConverterTypeChainPosition : FfiConverterRustBuffer<ChainPosition>{
    override fun read(buf: ByteBuffer): ChainPosition {
        // A tag other than 1 or 2 throws, since the remaining bytes could not be parsed.
        return when(buf.getInt()) {
            1 -> ChainPosition.Confirmed(
                FfiConverterTypeConfirmationBlockTime.read(buf),
                FfiConverterOptionalTypeTxid.read(buf),
                )
            2 -> ChainPosition.Unconfirmed(
                FfiConverterOptionalULong.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: ChainPosition): ULong {
        // The size is the 4-byte tag plus the sizes the field converters report for that variant,
        // so a buffer sized here fits exactly what write emits.
        return when(value) {
            is ChainPosition.Confirmed -> (
                4UL
                + FfiConverterTypeConfirmationBlockTime.allocationSize(value.`confirmationBlockTime`)
                + FfiConverterOptionalTypeTxid.allocationSize(value.`transitively`)
            )
            is ChainPosition.Unconfirmed -> (
                4UL
                + FfiConverterOptionalULong.allocationSize(value.`timestamp`)
            )
        }
    }

    override fun write(value: ChainPosition, buf: ByteBuffer) {
        when(value) {
            is ChainPosition.Confirmed -> {
                buf.putInt(1)
                FfiConverterTypeConfirmationBlockTime.write(value.`confirmationBlockTime`, buf)
                FfiConverterOptionalTypeTxid.write(value.`transitively`, buf)
                Unit
            }
            is ChainPosition.Unconfirmed -> {
                buf.putInt(2)
                FfiConverterOptionalULong.write(value.`timestamp`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
