/*
 * Holds what a transaction means to the wallet: amounts sent and received, a signed balanceDelta,
 * its chain position and the transaction itself. fee and feeRate may be null.
 */
package org.pelrador

/**
 * What a transaction means to the wallet.
 */
data class TxDetails (
    var `txid`: Txid,
    var `sent`: Amount,
    var `received`: Amount,
    var `fee`: Amount?,
    var `feeRate`: FeeRate?,
    var `balanceDelta`: Long,
    var `chainPosition`: ChainPosition,
    var `tx`: Transaction
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`txid`,
            this.`sent`,
            this.`received`,
            this.`fee`,
            this.`feeRate`,
            this.`balanceDelta`,
            this.`chainPosition`,
            this.`tx`,
        )
    }

    companion object
}
