/*
 * Passes TxMerkleNode as a Long handle: lower emits value.uniffiCloneHandle() and lift wraps a
 * Long back into a TxMerkleNode, while read and write move that Long through an 8-byte slot.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxMerkleNode: FfiConverter<TxMerkleNode, Long> {
    override fun lower(value: TxMerkleNode): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): TxMerkleNode {
        return TxMerkleNode(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): TxMerkleNode {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: TxMerkleNode) = 8UL

    override fun write(value: TxMerkleNode, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
