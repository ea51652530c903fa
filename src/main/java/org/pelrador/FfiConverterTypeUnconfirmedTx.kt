/*
 * Serializes an UnconfirmedTx as its transaction followed by its lastSeen ULong, each through its
 * own converter; the size is the sum of both parts.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeUnconfirmedTx: FfiConverterRustBuffer<UnconfirmedTx> {
    override fun read(buf: ByteBuffer): UnconfirmedTx {
        // Fields are read in the order write puts them, since nothing in the buffer marks where
        // one ends.
        return UnconfirmedTx(
            FfiConverterTypeTransaction.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: UnconfirmedTx): ULong = (
            FfiConverterTypeTransaction.allocationSize(value.tx) +
            FfiConverterULong.allocationSize(value.lastSeen)
    )

    override fun write(value: UnconfirmedTx, buf: ByteBuffer) {
        FfiConverterTypeTransaction.write(value.tx, buf)
        FfiConverterULong.write(value.lastSeen, buf)
    }
}
