/*
 * Encodes a KeychainKind as a 4-byte int holding its ordinal plus one.
 */
package org.pelrador

import java.nio.ByteBuffer

object FfiConverterTypeKeychainKind: FfiConverterRustBuffer<KeychainKind> {
    override fun read(buf: ByteBuffer) =
        try {
            // Reading 1 gives the first constant; 0, or an int past the last constant, gives a bad
            // index, which is rethrown below.
            KeychainKind.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: KeychainKind) = 4UL

    override fun write(value: KeychainKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
