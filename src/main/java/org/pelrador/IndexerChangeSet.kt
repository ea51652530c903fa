/*
 * Wraps a map from DescriptorId to UInt, named lastRevealed, and converts it to and from a byte
 * buffer. The whole map is handed to FfiConverterMapTypeDescriptorIdUInt, so the layout is exactly
 * that converter's.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Changes of the script indexer.
 */
data class IndexerChangeSet (
    var `lastRevealed`: Map<DescriptorId, UInt>
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`lastRevealed`,
        )
    }

    companion object
}

public object FfiConverterTypeIndexerChangeSet: FfiConverterRustBuffer<IndexerChangeSet> {
    override fun read(buf: ByteBuffer): IndexerChangeSet {
        return IndexerChangeSet(
            FfiConverterMapTypeDescriptorIdUInt.read(buf),
        )
    }

    override fun allocationSize(value: IndexerChangeSet) = (
            FfiConverterMapTypeDescriptorIdUInt.allocationSize(value.`lastRevealed`)
    )

    override fun write(value: IndexerChangeSet, buf: ByteBuffer) {
            FfiConverterMapTypeDescriptorIdUInt.write(value.`lastRevealed`, buf)
    }
}
