/*
 * Converts TxGraphChangeSet to and from a byte buffer as two sequences and four maps, each handled
 * by its own converter. read, write and allocationSize follow one field order, which lets the
 * stream be read back into the same value. allocationSize sums each part so the buffer can be
 * sized ahead of write.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxGraphChangeSet : FfiConverterRustBuffer<TxGraphChangeSet> {
    /**
     * The last three fields use the same Txid-to-ULong map converter, so only their position tells
     * lastSeen, firstSeen and lastEvicted apart, and this order must match write.
     */
    override fun read(buf: ByteBuffer): TxGraphChangeSet =
        TxGraphChangeSet(
            FfiConverterSequenceTypeTransaction.read(buf),
            FfiConverterMapTypeHashableOutPointTypeTxOut.read(buf),
            FfiConverterSequenceTypeAnchor.read(buf),
            FfiConverterMapTypeTxidULong.read(buf),
            FfiConverterMapTypeTxidULong.read(buf),
            FfiConverterMapTypeTxidULong.read(buf),
        )

    override fun allocationSize(value: TxGraphChangeSet) =
        FfiConverterSequenceTypeTransaction.allocationSize(value.txs) +
        FfiConverterMapTypeHashableOutPointTypeTxOut.allocationSize(value.txouts) +
        FfiConverterSequenceTypeAnchor.allocationSize(value.anchors) +
        FfiConverterMapTypeTxidULong.allocationSize(value.lastSeen) +
        FfiConverterMapTypeTxidULong.allocationSize(value.firstSeen) +
        FfiConverterMapTypeTxidULong.allocationSize(value.lastEvicted)

    override fun write(value: TxGraphChangeSet, buf: ByteBuffer) {
        FfiConverterSequenceTypeTransaction.write(value.txs, buf)
        FfiConverterMapTypeHashableOutPointTypeTxOut.write(value.txouts, buf)
        FfiConverterSequenceTypeAnchor.write(value.anchors, buf)
        FfiConverterMapTypeTxidULong.write(value.lastSeen, buf)
        FfiConverterMapTypeTxidULong.write(value.firstSeen, buf)
        FfiConverterMapTypeTxidULong.write(value.lastEvicted, buf)
    }
}
