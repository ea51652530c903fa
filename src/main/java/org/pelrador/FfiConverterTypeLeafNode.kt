/*
 * Passes LeafNode objects as a 64-bit handle: lower takes a cloned handle, and lift wraps one in a
 * new LeafNode.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeLeafNode: FfiConverter<LeafNode, Long> {
    override fun lower(value: LeafNode): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): LeafNode {
        return LeafNode(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): LeafNode {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: LeafNode) = 8UL

    override fun write(value: LeafNode, buf: ByteBuffer) {
        // Eight bytes, matching allocationSize.
        buf.putLong(lower(value))
    }
}
