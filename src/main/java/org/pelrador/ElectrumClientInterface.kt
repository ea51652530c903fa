/*
 * Declares the operations of an Electrum client, from header and fee queries to scans, syncs and
 * transaction broadcast, with every method able to fail with ElectrumException.
 */
package org.pelrador

public interface ElectrumClientInterface {
    @Throws(ElectrumException::class)
    fun `blockHeader`(`height`: ULong): Header

    @Throws(ElectrumException::class)
    fun `blockHeadersPop`(): HeaderNotification?

    @Throws(ElectrumException::class)
    fun `blockHeadersSubscribe`(): HeaderNotification

    @Throws(ElectrumException::class)
    fun `estimateFee`(`number`: ULong): Double

    @Throws(ElectrumException::class)
    fun `fetchTx`(`txid`: Txid): Transaction

    @Throws(ElectrumException::class)
    fun `fullScan`(`request`: FullScanRequest, `stopGap`: ULong, `batchSize`: ULong, `fetchPrevTxouts`: Boolean): Update

    @Throws(ElectrumException::class)
    fun `ping`()

    @Throws(ElectrumException::class)
    fun `relayFee`(): Double

    @Throws(ElectrumException::class)
    fun `serverFeatures`(): ServerFeaturesRes

    @Throws(ElectrumException::class)
    fun `sync`(`request`: SyncRequest, `batchSize`: ULong, `fetchPrevTxouts`: Boolean): Update

    @Throws(ElectrumException::class)
    fun `transactionBroadcast`(`tx`: Transaction): Txid

    @Throws(ElectrumException::class)
    fun `transactionGetRaw`(`txid`: Txid): ByteArray

    companion object
}
