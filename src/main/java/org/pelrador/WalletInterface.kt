/*
 * Declares the wallet operations the bindings expose: applying chain data (updates, unconfirmed
 * and evicted transactions), reading balance, outputs, transactions and checkpoints, revealing,
 * peeking and marking addresses per keychain, locking outpoints, signing and finalizing PSBTs, and
 * reading or taking staged changes for persist. Methods marked @Throws declare the checked
 * exception that Java callers must handle; the rest declare none.
 */
package org.pelrador

public interface WalletInterface {
    fun `applyEvictedTxs`(`evictedTxs`: List<EvictedTx>)

    /**
     * Takes the same input as applyEvictedTxs but returns the WalletEvent list instead of Unit;
     * the other apply methods come in the same pair.
     */
    fun `applyEvictedTxsEvents`(`evictedTxs`: List<EvictedTx>): List<WalletEvent>

    fun `applyUnconfirmedTxs`(`unconfirmedTxs`: List<UnconfirmedTx>)

    fun `applyUnconfirmedTxsEvents`(`unconfirmedTxs`: List<UnconfirmedTx>): List<WalletEvent>

    @Throws(CannotConnectException::class)
    fun `applyUpdate`(`update`: Update)

    /**
     * Declares the same CannotConnectException as applyUpdate, so a caller switching to the events
     * form keeps its error handling.
     */
    @Throws(CannotConnectException::class)
    fun `applyUpdateEvents`(`update`: Update): List<WalletEvent>

    fun `balance`(): Balance

    @Throws(CalculateFeeException::class)
    fun `calculateFee`(`tx`: Transaction): Amount

    @Throws(CalculateFeeException::class)
    fun `calculateFeeRate`(`tx`: Transaction): FeeRate

    fun `checkpoints`(): List<BlockId>

    /**
     * The result is nullable, unlike nextDerivationIndex below, which always returns a UInt.
     */
    fun `derivationIndex`(`keychain`: KeychainKind): UInt?

    fun `derivationOfSpk`(`spk`: Script): KeychainAndIndex?

    fun `descriptorChecksum`(`keychain`: KeychainKind): String

    @Throws(SignerException::class)
    fun `finalizePsbt`(`psbt`: Psbt, `signOptions`: SignOptions?): Boolean

    @Throws(TxidParseException::class)
    fun `getTx`(`txid`: Txid): CanonicalTx?

    fun `getUtxo`(`op`: OutPoint): LocalOutput?

    fun `insertTxout`(`outpoint`: OutPoint, `txout`: TxOut)

    fun `isMine`(`script`: Script): Boolean

    fun `isOutpointLocked`(`outpoint`: OutPoint): Boolean

    fun `latestCheckpoint`(): BlockId

    fun `listLockedOutpoints`(): List<OutPoint>

    fun `listLockedUnspent`(): List<OutPoint>

    fun `listOutput`(): List<LocalOutput>

    fun `listUnspent`(): List<LocalOutput>

    fun `listUnusedAddresses`(`keychain`: KeychainKind): List<AddressInfo>

    fun `lockOutpoint`(`outpoint`: OutPoint)

    /**
     * markUsed and unmarkUsed take the same keychain and index pair and both report a Boolean.
     */
    fun `markUsed`(`keychain`: KeychainKind, `index`: UInt): Boolean

    fun `network`(): Network

    fun `nextDerivationIndex`(`keychain`: KeychainKind): UInt

    fun `nextUnusedAddress`(`keychain`: KeychainKind): AddressInfo

    fun `peekAddress`(`keychain`: KeychainKind, `index`: UInt): AddressInfo

    /**
     * The persister comes from the caller; the Boolean result and any PersistenceException come
     * back through this call.
     */
    @Throws(PersistenceException::class)
    fun `persist`(`persister`: Persister): Boolean

    @Throws(DescriptorException::class)
    fun `policies`(`keychain`: KeychainKind): Policy?

    fun `publicDescriptor`(`keychain`: KeychainKind): String

    fun `revealAddressesTo`(`keychain`: KeychainKind, `index`: UInt): List<AddressInfo>

    fun `revealNextAddress`(`keychain`: KeychainKind): AddressInfo

    fun `sentAndReceived`(`tx`: Transaction): SentAndReceivedValues

    @Throws(SignerException::class)
    fun `sign`(`psbt`: Psbt, `signOptions`: SignOptions?): Boolean

    fun `staged`(): ChangeSet?

    fun `startFullScan`(): FullScanRequestBuilder

    /**
     * startTime is a ULong, so a negative time cannot be passed; the form without it takes no
     * time.
     */
    fun `startFullScanAt`(`startTime`: ULong): FullScanRequestBuilder

    fun `startSyncWithRevealedSpks`(): SyncRequestBuilder

    fun `startSyncWithRevealedSpksAt`(`startTime`: ULong): SyncRequestBuilder

    fun `takeStaged`(): ChangeSet?

    fun `transactions`(): List<CanonicalTx>

    fun `txDetails`(`txid`: Txid): TxDetails?

    fun `unlockOutpoint`(`outpoint`: OutPoint)

    fun `unmarkUsed`(`keychain`: KeychainKind, `index`: UInt): Boolean

    companion object
}
