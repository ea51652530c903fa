/*
 * Holds a transaction's merkle proof and encodes it as its three fields in a fixed order,
 * blockHeight, merkle and pos, with no tag.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A merkle proof of a transaction.
 */
data class MerkleProof (
    var `blockHeight`: UInt,
    var `merkle`: List<String>,
    var `pos`: UInt
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`blockHeight`,
            this.`merkle`,
            this.`pos`,
        )
    }

    companion object
}

public object FfiConverterTypeMerkleProof: FfiConverterRustBuffer<MerkleProof> {
    /**
     * The order here must match write, because the UInt fields on either side of the string list
     * cannot otherwise be told apart.
     */
    override fun read(buf: ByteBuffer): MerkleProof {
        return MerkleProof(
            FfiConverterUInt.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * The size is the sum of the fields' sizes, including the string sequence's encoded size.
     */
    override fun allocationSize(value: MerkleProof) = (
            FfiConverterUInt.allocationSize(value.`blockHeight`) +
            FfiConverterSequenceString.allocationSize(value.`merkle`) +
            FfiConverterUInt.allocationSize(value.`pos`)
    )

    override fun write(value: MerkleProof, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`blockHeight`, buf)
            FfiConverterSequenceString.write(value.`merkle`, buf)
            FfiConverterUInt.write(value.`pos`, buf)
    }
}
