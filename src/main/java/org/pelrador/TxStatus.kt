package org.pelrador

/**
 * Represents the confirmation status of a transaction.
 *
 * A transaction may be unconfirmed, meaning it is in the mempool but not yet included in a block.
 * Once included in a block, it is considered confirmed.
 */
data class TxStatus (
    var `confirmed`: kotlin.Boolean, 
    var `blockHeight`: kotlin.UInt?, 
    var `blockHash`: BlockHash?, 
    var `blockTime`: kotlin.ULong?
) : Disposable {
    /**
     * Passes all four fields, nullable ones included. A blockHash shared elsewhere must not be
     * used after this call.
     */
    override fun destroy() {
        Disposable.destroy(
            confirmed,
            blockHeight,
            blockHash,
            blockTime,
        )
    }
    companion object
}
