/*
 * Holds the fields an Esplora server reports for a transaction and converts them to and from a
 * byte buffer. read, allocationSize and write visit the seven fields in the same fixed order, from
 * txid to status, so a buffer filled by write reads back field for field.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A transaction as an Esplora server describes it.
 */
data class Tx (
    var `txid`: Txid,
    var `version`: Int,
    var `locktime`: UInt,
    var `size`: ULong,
    var `weight`: ULong,
    var `fee`: ULong,
    var `status`: TxStatus
) : Disposable {
    /**
     * Every field, numbers included, goes to Disposable.destroy in one call.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`txid`,
            this.`version`,
            this.`locktime`,
            this.`size`,
            this.`weight`,
            this.`fee`,
            this.`status`,
        )
    }

    companion object
}

public object FfiConverterTypeTx: FfiConverterRustBuffer<Tx> {
    /**
     * The arguments are positional. size, weight and fee are all ULong, so swapping two of these
     * reads would still compile but fill the wrong fields.
     */
    override fun read(buf: ByteBuffer): Tx {
        return Tx(
            FfiConverterTypeTxid.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeTxStatus.read(buf),
        )
    }

    /**
     * The total is the plain sum of the seven field sizes; no length prefix or tag is added.
     */
    override fun allocationSize(value: Tx) = (
            FfiConverterTypeTxid.allocationSize(value.`txid`) +
            FfiConverterInt.allocationSize(value.`version`) +
            FfiConverterUInt.allocationSize(value.`locktime`) +
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterULong.allocationSize(value.`weight`) +
            FfiConverterULong.allocationSize(value.`fee`) +
            FfiConverterTypeTxStatus.allocationSize(value.`status`)
    )

    override fun write(value: Tx, buf: ByteBuffer) {
            FfiConverterTypeTxid.write(value.`txid`, buf)
            FfiConverterInt.write(value.`version`, buf)
            FfiConverterUInt.write(value.`locktime`, buf)
            FfiConverterULong.write(value.`size`, buf)
            FfiConverterULong.write(value.`weight`, buf)
            FfiConverterULong.write(value.`fee`, buf)
            FfiConverterTypeTxStatus.write(value.`status`, buf)
    }
}
