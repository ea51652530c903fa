/*
 * Lists three change-spending policies and encodes each as a 4-byte integer one above its ordinal.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Whether a transaction may spend change.
 */
enum class ChangeSpendPolicy {
    CHANGE_ALLOWED,
    ONLY_CHANGE,
    CHANGE_FORBIDDEN;

    companion object
}

public object FfiConverterTypeChangeSpendPolicy: FfiConverterRustBuffer<ChangeSpendPolicy> {
    override fun read(buf: ByteBuffer) = try {
        // Tag 1 maps to CHANGE_ALLOWED and 3 to CHANGE_FORBIDDEN. Tags 0 and 4 fall outside the
        // array and are rethrown. Reordering the constants would change the encoding.
        ChangeSpendPolicy.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ChangeSpendPolicy) = 4UL

    override fun write(value: ChangeSpendPolicy, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
