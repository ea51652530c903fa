/*
 * Identifies a transaction output by txid and vout, and encodes the two fields back to back for
 * the Rust boundary.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * An output of a transaction: its txid and index.
 */
data class OutPoint (
    var `txid`: Txid,
    var `vout`: UInt
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`txid`,
            this.`vout`,
        )
    }

    companion object
}

public object FfiConverterTypeOutPoint: FfiConverterRustBuffer<OutPoint> {
    /**
     * The txid comes first and the vout second; write must use the same order.
     */
    override fun read(buf: ByteBuffer): OutPoint {
        return OutPoint(
            FfiConverterTypeTxid.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: OutPoint) = (
            FfiConverterTypeTxid.allocationSize(value.`txid`) +
            FfiConverterUInt.allocationSize(value.`vout`)
    )

    /**
     * Mirrors read, so a written OutPoint can be read back field for field.
     */
    override fun write(value: OutPoint, buf: ByteBuffer) {
            FfiConverterTypeTxid.write(value.`txid`, buf)
            FfiConverterUInt.write(value.`vout`, buf)
    }
}
