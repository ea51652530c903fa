/*
 * Pairs a spent flag with optional txid, vin and status values, and hands all four to
 * Disposable.destroy on destroy.
 */
package org.pelrador

data class OutputStatus (
    var spent: kotlin.Boolean, 
    var txid: Txid?, 
    var vin: kotlin.ULong?, 
    var status: TxStatus?
) : Disposable {

    companion object {}

    override fun destroy() {
        Disposable.destroy(
            this.spent, 
            this.txid, 
            this.vin, 
            this.status
        )
    }
}
