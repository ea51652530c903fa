/*
 * Encodes a map from String to KeySource as an entry count followed by each key and its KeySource,
 * with those parts handed to their own converters. read rebuilds the map by walking the buffer in
 * the same order that write fills it, and allocationSize totals the same pieces.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterMapStringTypeKeySource: FfiConverterRustBuffer<Map<String, KeySource>> {
    override fun read(buf: ByteBuffer): Map<String, KeySource> {
        val len = buf.getInt()
        return buildMap<String, KeySource>(len) {
            for (i in 0 until len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterTypeKeySource.read(buf)
                // A repeated key overwrites the earlier KeySource, so later entries win.
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<String, KeySource>): ULong {
        // 4 bytes for the entry count, followed by each key and value.
        val sizeForLength = 4UL
        val sizeForItems = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterTypeKeySource.allocationSize(v) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: Map<String, KeySource>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterTypeKeySource.write(v, buf)
        }
    }
}
