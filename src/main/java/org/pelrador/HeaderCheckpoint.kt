/*
 * Pairs a height with a block hash and converts the pair to and from a byte buffer. The height
 * goes first as a 4-byte UInt, then the hash, so the size is 4 plus the hash converter's size.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A block the compact block filter node may start its header chain from.
 */
data class HeaderCheckpoint (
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

public object FfiConverterTypeHeaderCheckpoint: FfiConverterRustBuffer<HeaderCheckpoint> {
    override fun read(buf: ByteBuffer): HeaderCheckpoint {
        return HeaderCheckpoint(
            FfiConverterUInt.read(buf),
            FfiConverterTypeBlockHash.read(buf),
        )
    }

    override fun allocationSize(value: HeaderCheckpoint) = (
            FfiConverterUInt.allocationSize(value.`height`) +
            FfiConverterTypeBlockHash.allocationSize(value.`hash`)
    )

    /**
     * The height must be written before the hash to match the order read expects.
     */
    override fun write(value: HeaderCheckpoint, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`height`, buf)
            FfiConverterTypeBlockHash.write(value.`hash`, buf)
    }
}
