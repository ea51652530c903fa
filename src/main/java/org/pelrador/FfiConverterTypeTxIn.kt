/*
 * Converts TxIn to and from a byte buffer field by field: previous output, scriptSig, sequence and
 * witness, in that order for read, write and allocationSize alike.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeTxIn : FfiConverterRustBuffer<TxIn> {
    override fun read(buf: ByteBuffer): TxIn =
        TxIn(
            FfiConverterTypeOutPoint.read(buf),
            FfiConverterTypeScript.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceByteArray.read(buf),
        )

    override fun allocationSize(value: TxIn) =
        FfiConverterTypeOutPoint.allocationSize(value.previousOutput) +
        FfiConverterTypeScript.allocationSize(value.scriptSig) +
        FfiConverterUInt.allocationSize(value.sequence) +
        FfiConverterSequenceByteArray.allocationSize(value.witness)

    /**
     * write must emit the fields in the same order read consumes them, since read takes them back
     * purely by position.
     */
    override fun write(value: TxIn, buf: ByteBuffer) {
        FfiConverterTypeOutPoint.write(value.previousOutput, buf)
        FfiConverterTypeScript.write(value.scriptSig, buf)
        FfiConverterUInt.write(value.sequence, buf)
        FfiConverterSequenceByteArray.write(value.witness, buf)
    }
}
