/*
 * Encodes a map from String to ByteArray as an Int count followed by each key and value pair,
 * delegating each part to the String and ByteArray converters. allocationSize predicts the byte
 * length that write produces, and read decodes that same sequence in the same order.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterMapStringByteArray: FfiConverterRustBuffer<Map<String, ByteArray>> {
    override fun read(buf: ByteBuffer): Map<String, ByteArray> {
        val len = buf.getInt()
        return buildMap<String, ByteArray>(len) {
            for (i in 0 until len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterByteArray.read(buf)
                // A key that appears twice replaces the earlier value, so the map can end up with
                // fewer than len entries.
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, ByteArray>): ULong {
        // 4 bytes for the entry count, followed by each key and value.
        val sizeForLength = 4UL
        val sizeForItems = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterByteArray.allocationSize(v) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: Map<String, ByteArray>, buf: ByteBuffer) {
        // The count goes first so that read knows how many pairs follow.
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterByteArray.write(v, buf)
        }
    }
}
