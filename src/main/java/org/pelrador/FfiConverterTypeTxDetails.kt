/*
 * Converts TxDetails to and from a byte buffer by handing each of its eight fields to that field's
 * own converter. read, write and allocationSize walk the fields in one fixed order, so the bytes
 * write emits are exactly what read consumes. allocationSize sums the per-field sizes so the
 * buffer can be sized before write runs.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxDetails : FfiConverterRustBuffer<TxDetails> {
    /**
     * Arguments are positional, and sent and received share one converter, so swapping their order
     * here or in write would silently mix up the two amounts rather than fail.
     */
    override fun read(buf: ByteBuffer): TxDetails =
        TxDetails(
            FfiConverterTypeTxid.read(buf),
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeAmount.read(buf),
            FfiConverterOptionalTypeAmount.read(buf),
            FfiConverterOptionalTypeFeeRate.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterTypeChainPosition.read(buf),
            FfiConverterTypeTransaction.read(buf),
        )

    override fun allocationSize(value: TxDetails) =
        FfiConverterTypeTxid.allocationSize(value.txid) +
        FfiConverterTypeAmount.allocationSize(value.sent) +
        FfiConverterTypeAmount.allocationSize(value.received) +
        FfiConverterOptionalTypeAmount.allocationSize(value.fee) +
        FfiConverterOptionalTypeFeeRate.allocationSize(value.feeRate) +
        FfiConverterLong.allocationSize(value.balanceDelta) +
        FfiConverterTypeChainPosition.allocationSize(value.chainPosition) +
        FfiConverterTypeTransaction.allocationSize(value.tx)

    override fun write(value: TxDetails, buf: ByteBuffer) {
        FfiConverterTypeTxid.write(value.txid, buf)
        FfiConverterTypeAmount.write(value.sent, buf)
        FfiConverterTypeAmount.write(value.received, buf)
        FfiConverterOptionalTypeAmount.write(value.fee, buf)
        FfiConverterOptionalTypeFeeRate.write(value.feeRate, buf)
        FfiConverterLong.write(value.balanceDelta, buf)
        FfiConverterTypeChainPosition.write(value.chainPosition, buf)
        FfiConverterTypeTransaction.write(value.tx, buf)
    }
}
