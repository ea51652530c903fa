/*
 * Pairs a transaction id with its confirmation block time and carries the pair across the native
 * boundary as one flat buffer. Confirmation time comes first and the txid second in read,
 * allocationSize and write alike.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * Where a transaction is anchored in the chain.
 */
data class Anchor (
    var `confirmationBlockTime`: ConfirmationBlockTime,
    var `txid`: Txid
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`confirmationBlockTime`,
            this.`txid`,
        )
    }

    companion object
}

public object FfiConverterTypeAnchor: FfiConverterRustBuffer<Anchor> {
    /**
     * Reads consume the buffer in sequence, so this order must match write and the constructor's
     * parameter order.
     */
    override fun read(buf: ByteBuffer): Anchor {
        return Anchor(
            FfiConverterTypeConfirmationBlockTime.read(buf),
            FfiConverterTypeTxid.read(buf),
        )
    }

    override fun allocationSize(value: Anchor) = (
            FfiConverterTypeConfirmationBlockTime.allocationSize(value.`confirmationBlockTime`) +
            FfiConverterTypeTxid.allocationSize(value.`txid`)
    )

    override fun write(value: Anchor, buf: ByteBuffer) {
            FfiConverterTypeConfirmationBlockTime.write(value.`confirmationBlockTime`, buf)
            FfiConverterTypeTxid.write(value.`txid`, buf)
    }
}
