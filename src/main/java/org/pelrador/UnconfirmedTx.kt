package org.pelrador

/**
 * An unconfirmed transaction and the timestamp of the last time we saw it in the mempool.
 */
public data class UnconfirmedTx (
    public var `tx`: Transaction, 
    public var `lastSeen`: ULong
) : Disposable {
    /**
     * Both fields go to Disposable.destroy. Do not use tx after calling this.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`tx`, 
            this.`lastSeen`, 
        )
    }
    
    companion object
}
