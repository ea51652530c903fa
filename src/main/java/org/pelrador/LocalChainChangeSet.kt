/*
 * Holds one list of chain changes and converts it to and from a Rust buffer. Because there is only
 * one field, the encoding is exactly the encoding of that sequence.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Changes of the local chain.
 */
data class LocalChainChangeSet (
    var `changes`: List<ChainChange>
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`changes`,
        )
    }

    companion object
}

/**
 * Read, allocationSize and write all delegate to the ChainChange sequence converter, so this
 * record adds no tag or length of its own.
 */
public object FfiConverterTypeLocalChainChangeSet: FfiConverterRustBuffer<LocalChainChangeSet> {
    override fun read(buf: ByteBuffer): LocalChainChangeSet {
        return LocalChainChangeSet(
            FfiConverterSequenceTypeChainChange.read(buf),
        )
    }

    override fun allocationSize(value: LocalChainChangeSet) = (
            FfiConverterSequenceTypeChainChange.allocationSize(value.`changes`)
    )

    override fun write(value: LocalChainChangeSet, buf: ByteBuffer) {
            FfiConverterSequenceTypeChainChange.write(value.`changes`, buf)
    }
}
