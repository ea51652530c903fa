/*
 * Holds two amounts, sent and received, and moves them through a buffer back to back with no tag
 * or length of its own.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * What a transaction takes from the wallet and what it pays to it.
 */
data class SentAndReceivedValues (
    var `sent`: Amount,
    var `received`: Amount
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`sent`,
            this.`received`,
        )
    }

    companion object
}

public object FfiConverterTypeSentAndReceivedValues: FfiConverterRustBuffer<SentAndReceivedValues> {
    /**
     * Both fields use the same converter, so only position tells them apart. The first amount read
     * is sent and the second is received, matching the order in write.
     */
    override fun read(buf: ByteBuffer): SentAndReceivedValues {
        return SentAndReceivedValues(
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeAmount.read(buf),
        )
    }

    override fun allocationSize(value: SentAndReceivedValues) = (
            FfiConverterTypeAmount.allocationSize(value.`sent`) +
            FfiConverterTypeAmount.allocationSize(value.`received`)
    )

    override fun write(value: SentAndReceivedValues, buf: ByteBuffer) {
            FfiConverterTypeAmount.write(value.`sent`, buf)
            FfiConverterTypeAmount.write(value.`received`, buf)
    }
}
