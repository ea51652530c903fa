/*
 * Declares the operations of an Esplora client: broadcasting, full scans and syncs, and lookups of
 * blocks, headers, transactions, fee estimates and output status. Each method can fail with
 * EsploraException.
 */
package org.pelrador

public interface EsploraClientInterface {
    @Throws(EsploraException::class)
    fun `broadcast`(`transaction`: Transaction)

    /**
     * Unlike the Electrum client's fullScan and sync, these take parallelRequests instead of
     * batchSize and fetchPrevTxouts, though both still return Update.
     */
    @Throws(EsploraException::class)
    fun `fullScan`(`request`: FullScanRequest, `stopGap`: ULong, `parallelRequests`: ULong): Update

    @Throws(EsploraException::class)
    fun `getAddressTxs`(`address`: Address, `lastSeen`: Txid?): List<Tx>

    @Throws(EsploraException::class)
    fun `getBlockByHash`(`blockHash`: BlockHash): Block?

    @Throws(EsploraException::class)
    fun `getBlockHash`(`blockHeight`: UInt): BlockHash

    @Throws(EsploraException::class)
    fun `getFeeEstimates`(): Map<UShort, Double>

    @Throws(EsploraException::class)
    fun `getHeaderByHash`(`blockHash`: BlockHash): Header

    @Throws(EsploraException::class)
    fun `getHeight`(): UInt

    @Throws(EsploraException::class)
    fun `getMerkleProof`(`txid`: Txid): MerkleProof?

    @Throws(EsploraException::class)
    fun `getOutputStatus`(`txid`: Txid, `vout`: ULong): OutputStatus?

    @Throws(EsploraException::class)
    fun `getTipHash`(): BlockHash

    /**
     * getTx can return null, while getTxNoOpt takes the same txid and returns a non-null
     * Transaction. Callers of getTxNoOpt therefore have no null case to handle.
     */
    @Throws(EsploraException::class)
    fun `getTx`(`txid`: Txid): Transaction?

    @Throws(EsploraException::class)
    fun `getTxInfo`(`txid`: Txid): Tx?

    @Throws(EsploraException::class)
    fun `getTxNoOpt`(`txid`: Txid): Transaction

    @Throws(EsploraException::class)
    fun `getTxStatus`(`txid`: Txid): TxStatus

    @Throws(EsploraException::class)
    fun `getTxidAtBlockIndex`(`blockHash`: BlockHash, `index`: ULong): Txid?

    @Throws(EsploraException::class)
    fun `sync`(`request`: SyncRequest, `parallelRequests`: ULong): Update

    companion object
}
