/*
 * Converts TxStatus to and from a byte buffer as a boolean confirmed flag followed by optional
 * block height, block hash and block time, each through its own converter in one shared order.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxStatus : FfiConverterRustBuffer<TxStatus> {
    /**
     * The three optional fields are read by position, so their order must match write even when
     * any of them is absent.
     */
    override fun read(buf: ByteBuffer): TxStatus =
        TxStatus(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterOptionalTypeBlockHash.read(buf),
            FfiConverterOptionalULong.read(buf),
        )

    override fun allocationSize(value: TxStatus) =
        FfiConverterBoolean.allocationSize(value.confirmed) +
        FfiConverterOptionalUInt.allocationSize(value.blockHeight) +
        FfiConverterOptionalTypeBlockHash.allocationSize(value.blockHash) +
        FfiConverterOptionalULong.allocationSize(value.blockTime)

    override fun write(value: TxStatus, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.confirmed, buf)
        FfiConverterOptionalUInt.write(value.blockHeight, buf)
        FfiConverterOptionalTypeBlockHash.write(value.blockHash, buf)
        FfiConverterOptionalULong.write(value.blockTime, buf)
    }
}
