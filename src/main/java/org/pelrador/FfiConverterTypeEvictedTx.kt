/*
 * Serializes an EvictedTx as its txid followed by its evictedAt ULong, with no tag or length, so
 * read must consume the fields in the same order write emits them.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeEvictedTx: FfiConverterRustBuffer<EvictedTx> {
    override fun read(buf: ByteBuffer): EvictedTx {
        return EvictedTx(
            txid = FfiConverterTypeTxid.read(buf),
            evictedAt = FfiConverterULong.read(buf),
        )
    }

    /**
     * Sum of both field sizes.
     */
    override fun allocationSize(value: EvictedTx) = (
            FfiConverterTypeTxid.allocationSize(value.txid) +
            FfiConverterULong.allocationSize(value.evictedAt)
    )

    override fun write(value: EvictedTx, buf: ByteBuffer) {
            FfiConverterTypeTxid.write(value.txid, buf)
            FfiConverterULong.write(value.evictedAt, buf)
    }
}
