package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypePsbt: FfiConverter<Psbt, Long> {
    override fun lower(value: Psbt): Long {
        // The Long from uniffiCloneHandle is what both lower and write hand over.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Psbt {
        return Psbt(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Psbt {
        // The handle is stored as 8 bytes.
        return lift(buf.getLong())
    }

    /**
     * A Psbt always takes 8 bytes, matching getLong in read().
     */
    override fun allocationSize(value: Psbt) = 8UL

    override fun write(value: Psbt, buf: ByteBuffer) {
        // The handle is stored as 8 bytes.
        buf.putLong(lower(value))
    }
}
