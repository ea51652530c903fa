/*
 * Describes one transaction input: the outpoint it spends, its scriptSig, its sequence number and
 * its witness stack as byte arrays.
 */
package org.pelrador

/**
 * A transaction input.
 */
data class TxIn (
    var `previousOutput`: OutPoint,
    var `scriptSig`: Script,
    var `sequence`: UInt,
    var `witness`: List<ByteArray>
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`previousOutput`,
            this.`scriptSig`,
            this.`sequence`,
            this.`witness`,
        )
    }

    companion object
}
