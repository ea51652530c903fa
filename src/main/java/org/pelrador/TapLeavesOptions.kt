/*
 * A two-value option encoded on the wire as a 4-byte Int equal to the ordinal plus one.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Which taproot leaves the wallet signs.
 */
enum class TapLeavesOptions {
    ALL,
    NONE;

    companion object
}

public object FfiConverterTypeTapLeavesOptions: FfiConverterRustBuffer<TapLeavesOptions> {
    override fun read(buf: ByteBuffer) = try {
        // Maps 1 to ALL and 2 to NONE. A 0 gives index -1 and a 3 gives index 2, both out of range
        // and rethrown below.
        TapLeavesOptions.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TapLeavesOptions) = 4UL

    override fun write(value: TapLeavesOptions, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
