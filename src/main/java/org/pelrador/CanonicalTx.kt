/*
 * Bundles a wallet transaction with its position in the chain and moves the pair through a native
 * buffer, with the transaction first and the chain position second in read, allocationSize and
 * write.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * A transaction of the wallet and where it stands in the chain.
 */
data class CanonicalTx (
    var `transaction`: Transaction,
    var `chainPosition`: ChainPosition
) : Disposable {
    /**
     * Hands both fields to Disposable.destroy, so destroying this wrapper also reaches the
     * transaction and its chain position.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`transaction`,
            this.`chainPosition`,
        )
    }

    companion object
}

public object FfiConverterTypeCanonicalTx: FfiConverterRustBuffer<CanonicalTx> {
    override fun read(buf: ByteBuffer): CanonicalTx {
        return CanonicalTx(
            FfiConverterTypeTransaction.read(buf),
            FfiConverterTypeChainPosition.read(buf),
        )
    }

    override fun allocationSize(value: CanonicalTx) = (
            FfiConverterTypeTransaction.allocationSize(value.`transaction`) +
            FfiConverterTypeChainPosition.allocationSize(value.`chainPosition`)
    )

    override fun write(value: CanonicalTx, buf: ByteBuffer) {
            FfiConverterTypeTransaction.write(value.`transaction`, buf)
            FfiConverterTypeChainPosition.write(value.`chainPosition`, buf)
    }
}
