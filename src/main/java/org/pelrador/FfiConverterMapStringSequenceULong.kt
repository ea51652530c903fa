/*
 * Encodes a map from String to a list of ULong as an entry count and then alternating key and
 * value encodings, using the String and ULong sequence converters. write must follow the field
 * order that read expects, and allocationSize must add up the same pieces that write emits.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterMapStringSequenceULong: FfiConverterRustBuffer<Map<String, List<ULong>>> {
    override fun read(buf: ByteBuffer): Map<String, List<ULong>> {
        val len = buf.getInt()
        // len is passed as the initial capacity; the loop then reads exactly len key/value pairs
        // from the buffer.
        return buildMap<String, List<ULong>>(len) {
            for (i in 0 until len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterSequenceULong.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, List<ULong>>): ULong {
        // 4 bytes for the entry count, followed by each key and value.
        val sizeForLength = 4UL
        // For example, an empty map sums to zero here, so the total is just the four count bytes.
        val sizeForItems = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterSequenceULong.allocationSize(v) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: Map<String, List<ULong>>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterSequenceULong.write(v, buf)
        }
    }
}
