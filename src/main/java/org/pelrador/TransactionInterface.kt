/*
 * Lists what a transaction exposes: its txid and wtxid, inputs and outputs, lock time and flags,
 * serialized bytes and size measures.
 */
package org.pelrador

public interface TransactionInterface {
    fun `computeTxid`(): Txid

    fun `computeWtxid`(): Wtxid

    fun `input`(): List<TxIn>

    fun `isCoinbase`(): Boolean

    fun `isExplicitlyRbf`(): Boolean

    fun `isLockTimeEnabled`(): Boolean

    fun `lockTime`(): UInt

    fun `output`(): List<TxOut>

    fun `serialize`(): ByteArray

    fun `totalSize`(): ULong

    fun `version`(): Int

    fun `vsize`(): ULong

    fun `weight`(): ULong

    companion object
}
