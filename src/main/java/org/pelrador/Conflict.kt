/*
 * Records an input index, vin, together with a txid. The pair is serialized as the 4-byte index
 * and then the txid.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * An input of a replaced transaction that another spends.
 */
data class Conflict (
    var `vin`: UInt,
    var `txid`: Txid
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`vin`,
            this.`txid`,
        )
    }

    companion object
}

public object FfiConverterTypeConflict: FfiConverterRustBuffer<Conflict> {
    /**
     * Fields must be read in the order write emits them. If they were swapped, index bytes would
     * be parsed as part of the txid.
     */
    override fun read(buf: ByteBuffer): Conflict {
        return Conflict(
            FfiConverterUInt.read(buf),
            FfiConverterTypeTxid.read(buf),
        )
    }

    override fun allocationSize(value: Conflict) = (
            FfiConverterUInt.allocationSize(value.`vin`) +
            FfiConverterTypeTxid.allocationSize(value.`txid`)
    )

    override fun write(value: Conflict, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`vin`, buf)
            FfiConverterTypeTxid.write(value.`txid`, buf)
    }
}
