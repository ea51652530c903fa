/*
 * Converts TxOut to and from a byte buffer as its amount followed by its scriptPubkey, with
 * allocationSize summing the two field sizes.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxOut : FfiConverterRustBuffer<TxOut> {
    override fun read(buf: ByteBuffer): TxOut =
        TxOut(
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeScript.read(buf),
        )

    override fun allocationSize(value: TxOut) =
        FfiConverterTypeAmount.allocationSize(value.value) +
        FfiConverterTypeScript.allocationSize(value.scriptPubkey)

    /**
     * This order must match read, which takes the amount first.
     */
    override fun write(value: TxOut, buf: ByteBuffer) {
        FfiConverterTypeAmount.write(value.value, buf)
        FfiConverterTypeScript.write(value.scriptPubkey, buf)
    }
}
