/*
 * Serializes an OutputStatus to and from a byte buffer field by field: the spent flag, an optional
 * txid, an optional vin and an optional status. read, allocationSize and write all visit the
 * fields in that same order, and the byte layout depends on it.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeOutputStatus: FfiConverterRustBuffer<OutputStatus> {
    override fun read(buf: ByteBuffer): OutputStatus {
        return OutputStatus(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeTxid.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalTypeTxStatus.read(buf),
        )
    }

    /**
     * The total is the sum of each field converter's size, so a buffer sized from it fits exactly
     * what write puts in.
     */
    override fun allocationSize(value: OutputStatus) = (
            FfiConverterBoolean.allocationSize(value.`spent`) +
            FfiConverterOptionalTypeTxid.allocationSize(value.`txid`) +
            FfiConverterOptionalULong.allocationSize(value.`vin`) +
            FfiConverterOptionalTypeTxStatus.allocationSize(value.`status`)
    )

    override fun write(value: OutputStatus, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`spent`, buf)
            FfiConverterOptionalTypeTxid.write(value.`txid`, buf)
            FfiConverterOptionalULong.write(value.`vin`, buf)
            FfiConverterOptionalTypeTxStatus.write(value.`status`, buf)
    }
}
