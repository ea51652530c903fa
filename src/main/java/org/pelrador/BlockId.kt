/*
 * Names a block by its height and hash and converts that pair to and from a native buffer, with
 * the height first in all three converter methods.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A block by its height and hash.
 */
data class BlockId (
    var `height`: UInt,
    var `hash`: BlockHash
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`height`,
            this.`hash`,
        )
    }

    companion object
}

public object FfiConverterTypeBlockId: FfiConverterRustBuffer<BlockId> {
    override fun read(buf: ByteBuffer): BlockId {
        return BlockId(
            FfiConverterUInt.read(buf),
            FfiConverterTypeBlockHash.read(buf),
        )
    }

    /**
     * The hash part is always 8, the width of the handle written for it, and it is added to
     * whatever size the height converter reports.
     */
    override fun allocationSize(value: BlockId) = (
            FfiConverterUInt.allocationSize(value.`height`) +
            FfiConverterTypeBlockHash.allocationSize(value.`hash`)
    )

    override fun write(value: BlockId, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`height`, buf)
            FfiConverterTypeBlockHash.write(value.`hash`, buf)
    }
}
