/*
 * Carries one height of the local chain and the optional block hash at it. The converter
 * serializes these as the height and then the hash through the optional converter, so the hash may
 * be null.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A change of the local chain at one height.
 */
data class ChainChange (
    var `height`: UInt,
    var `hash`: BlockHash?
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`height`,
            this.`hash`,
        )
    }

    companion object
}

public object FfiConverterTypeChainChange: FfiConverterRustBuffer<ChainChange> {
    /**
     * Fields are read in declaration order, and write follows the same order.
     */
    override fun read(buf: ByteBuffer): ChainChange {
        return ChainChange(
            FfiConverterUInt.read(buf),
            FfiConverterOptionalTypeBlockHash.read(buf),
        )
    }

    override fun allocationSize(value: ChainChange) = (
            FfiConverterUInt.allocationSize(value.`height`) +
            FfiConverterOptionalTypeBlockHash.allocationSize(value.`hash`)
    )

    override fun write(value: ChainChange, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`height`, buf)
            FfiConverterOptionalTypeBlockHash.write(value.`hash`, buf)
    }
}
