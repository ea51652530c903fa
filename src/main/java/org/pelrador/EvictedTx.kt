package org.pelrador

/**
 * A transaction evicted from the mempool, and when.
 */
data class EvictedTx (
    var `txid`: Txid,
    var `evictedAt`: ULong
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`txid`,
            this.`evictedAt`,
        )
    }

    companion object
}
