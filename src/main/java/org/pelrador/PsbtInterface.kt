package org.pelrador

public interface PsbtInterface {
    /**
     * Merges the signatures and data of [other], which must spend the same transaction.
     */
    @Throws(PsbtException::class)
    fun `combine`(`other`: Psbt): Psbt

    /**
     * The final transaction; every input must be finalized.
     */
    @Throws(ExtractTxException::class)
    fun `extractTx`(): Transaction

    /**
     * The fee in satoshis: inputs less outputs.
     */
    @Throws(PsbtException::class)
    fun `fee`(): ULong

    /**
     * Finalizes every input that has the signatures it needs.
     */
    fun `finalize`(): FinalizedPsbtResult

    /**
     * The PSBT's inputs, in the order of the unsigned transaction's.
     */
    fun `input`(): List<Input>

    /**
     * The PSBT in base64.
     */
    fun `serialize`(): String

    companion object
}
