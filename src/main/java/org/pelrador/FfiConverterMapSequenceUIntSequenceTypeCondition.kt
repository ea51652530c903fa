/*
 * Serializes a map from lists of UInt to lists of Condition as an Int entry count followed by each
 * key and then its value, handing both to the sequence converters. read, write and allocationSize
 * must describe the same layout, because read consumes exactly what write produced.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterMapSequenceUIntSequenceTypeCondition: FfiConverterRustBuffer<Map<List<UInt>, List<Condition>>> {
    override fun read(buf: ByteBuffer): Map<List<UInt>, List<Condition>> {
        val len = buf.getInt()
        return buildMap<List<UInt>, List<Condition>>(len) {
            for (i in 0 until len) {
                // The key is read before its value, the same order write uses; swapping them would
                // misalign every later field.
                val k = FfiConverterSequenceUInt.read(buf)
                val v = FfiConverterSequenceTypeCondition.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * An empty map takes 4 bytes, just the zero count.
     */
    override fun allocationSize(value: Map<List<UInt>, List<Condition>>): ULong {
        // 4 bytes for the entry count, followed by each key and value.
        val sizeForLength = 4UL
        val sizeForItems = value.map { (k, v) ->
            FfiConverterSequenceUInt.allocationSize(k) + FfiConverterSequenceTypeCondition.allocationSize(v) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: Map<List<UInt>, List<Condition>>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterSequenceUInt.write(k, buf)
            FfiConverterSequenceTypeCondition.write(v, buf)
        }
    }
}
