/*
 * Stores a WildcardType as a 4-byte Int equal to its ordinal plus one, so tag 1 is the first
 * constant.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeWildcardType : FfiConverterRustBuffer<WildcardType> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0, or one past the last constant, falls outside values() and is rethrown below.
        WildcardType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: WildcardType) = 4UL

    override fun write(value: WildcardType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
