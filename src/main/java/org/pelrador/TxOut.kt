package org.pelrador

/**
 *
 * A `TxOut` contains the script (`scriptPubkey`) which defines the spending conditions,
 * and the `value` representing the amount of bitcoin that can be spent.
 *
 * @property [value]
 * The amount of bitcoin in this transaction output.
 * @property [scriptPubkey]
 * The script that must be satisfied to spend this output. Defines the spending conditions.
 */
data class TxOut (
    var `value`: Amount, 
    var `scriptPubkey`: Script
) : Disposable {
    /**
     * This also destroys value and scriptPubkey. Neither may be used afterwards, even through
     * another reference.
     */
    override fun destroy() {
        Disposable.destroy(
            value,
            scriptPubkey,
        )
    }
    companion object
}
