/*
 * Collects changes to the transaction graph: transactions, outputs keyed by HashableOutPoint,
 * anchors, and per-txid ULong values for last seen, first seen and last evicted.
 */
package org.pelrador

/**
 * Changes of the transaction graph.
 */
data class TxGraphChangeSet (
    var `txs`: List<Transaction>,
    var `txouts`: Map<HashableOutPoint, TxOut>,
    var `anchors`: List<Anchor>,
    var `lastSeen`: Map<Txid, ULong>,
    var `firstSeen`: Map<Txid, ULong>,
    var `lastEvicted`: Map<Txid, ULong>
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`txs`,
            this.`txouts`,
            this.`anchors`,
            this.`lastSeen`,
            this.`firstSeen`,
            this.`lastEvicted`,
        )
    }

    companion object
}
