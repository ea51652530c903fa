/*
 * Declares the options of a transaction builder. Every method except finish returns a TxBuilder,
 * so options can be chained. finish takes the Wallet and yields a Psbt.
 */
package org.pelrador

public interface TxBuilderInterface {
    fun `addData`(`data`: ByteArray): TxBuilder

    @Throws(AddForeignUtxoException::class)
    fun `addForeignUtxo`(`outpoint`: OutPoint, `psbtInput`: Input, `satisfactionWeight`: ULong): TxBuilder

    @Throws(AddForeignUtxoException::class)
    fun `addForeignUtxoWithSequence`(`outpoint`: OutPoint, `psbtInput`: Input, `satisfactionWeight`: ULong, `sequence`: UInt): TxBuilder

    fun `addGlobalXpubs`(): TxBuilder

    fun `addRecipient`(`script`: Script, `amount`: Amount): TxBuilder

    fun `addUnspendable`(`unspendable`: OutPoint): TxBuilder

    fun `addUtxo`(`outpoint`: OutPoint): TxBuilder

    fun `addUtxos`(`outpoints`: List<OutPoint>): TxBuilder

    fun `allowDust`(`allowDust`: Boolean): TxBuilder

    fun `changePolicy`(`changePolicy`: ChangeSpendPolicy): TxBuilder

    fun `currentHeight`(`height`: UInt): TxBuilder

    fun `doNotSpendChange`(): TxBuilder

    fun `drainTo`(`script`: Script): TxBuilder

    fun `drainWallet`(): TxBuilder

    fun `excludeBelowConfirmations`(`minConfirms`: UInt): TxBuilder

    fun `excludeUnconfirmed`(): TxBuilder

    fun `feeAbsolute`(`feeAmount`: Amount): TxBuilder

    fun `feeRate`(`feeRate`: FeeRate): TxBuilder

    /**
     * finish is the only method that returns something other than a TxBuilder, and the only one
     * that takes a Wallet.
     */
    @Throws(CreateTxException::class)
    fun `finish`(`wallet`: Wallet): Psbt

    fun `manuallySelectedOnly`(): TxBuilder

    fun `nlocktime`(`locktime`: LockTime): TxBuilder

    fun `onlySpendChange`(): TxBuilder

    fun `onlyWitnessUtxo`(): TxBuilder

    fun `ordering`(`ordering`: TxOrdering): TxBuilder

    fun `policyPath`(`policyPath`: Map<String, List<ULong>>, `keychain`: KeychainKind): TxBuilder

    fun `setExactSequence`(`nsequence`: UInt): TxBuilder

    fun `setRecipients`(`recipients`: List<ScriptAmount>): TxBuilder

    /**
     * sighash takes the sighash as a String and declares SighashParseException for a string that
     * does not parse.
     */
    @Throws(SighashParseException::class)
    fun `sighash`(`sighash`: String): TxBuilder

    fun `unspendable`(`unspendable`: List<OutPoint>): TxBuilder

    fun `version`(`version`: Int): TxBuilder

    companion object
}
