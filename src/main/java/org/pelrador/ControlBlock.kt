/*
 * Holds a taproot control block: the internal key as raw bytes, the merkle branch as a list of
 * strings, and the single-byte output key parity and leaf version. The converter writes these in
 * that order and read consumes them in the same order. Reordering fields in one place breaks the
 * other.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A taproot control block.
 */
data class ControlBlock (
    var `internalKey`: ByteArray,
    var `merkleBranch`: List<String>,
    var `outputKeyParity`: UByte,
    var `leafVersion`: UByte
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`internalKey`,
            this.`merkleBranch`,
            this.`outputKeyParity`,
            this.`leafVersion`,
        )
    }

    companion object
}

public object FfiConverterTypeControlBlock: FfiConverterRustBuffer<ControlBlock> {
    override fun read(buf: ByteBuffer): ControlBlock {
        return ControlBlock(
            FfiConverterByteArray.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterUByte.read(buf),
        )
    }

    /**
     * The total is the byte array's and the string list's reported sizes, plus the UByte
     * converter's size for each of the two single-byte fields.
     */
    override fun allocationSize(value: ControlBlock) = (
            FfiConverterByteArray.allocationSize(value.`internalKey`) +
            FfiConverterSequenceString.allocationSize(value.`merkleBranch`) +
            FfiConverterUByte.allocationSize(value.`outputKeyParity`) +
            FfiConverterUByte.allocationSize(value.`leafVersion`)
    )

    override fun write(value: ControlBlock, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`internalKey`, buf)
            FfiConverterSequenceString.write(value.`merkleBranch`, buf)
            FfiConverterUByte.write(value.`outputKeyParity`, buf)
            FfiConverterUByte.write(value.`leafVersion`, buf)
    }
}
