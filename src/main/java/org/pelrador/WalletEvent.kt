/*
 * Sealed set of wallet changes, each case a data class of values that must be released; every
 * destroy hands all of its fields, nullable ones and the conflicts list included, to
 * Disposable.destroy in one call, so one destroy call on an event releases everything the event
 * holds.
 */
package org.pelrador

/**
 * What an update changed in the wallet.
 */
sealed class WalletEvent: Disposable {
    data class ChainTipChanged(
        val `oldTip`: BlockId,
        val `newTip`: BlockId
    ) : WalletEvent() {
        override fun destroy() {
            Disposable.destroy(this.`oldTip`, this.`newTip`)
        }
    }
    /**
     * blockTime is required while oldBlockTime is nullable; both go to Disposable.destroy as they
     * are, null included.
     */
    data class TxConfirmed(
        val `txid`: Txid,
        val `tx`: Transaction,
        val `blockTime`: ConfirmationBlockTime,
        val `oldBlockTime`: ConfirmationBlockTime?
    ) : WalletEvent() {
        override fun destroy() {
            Disposable.destroy(this.`txid`, this.`tx`, this.`blockTime`, this.`oldBlockTime`)
        }
    }
    data class TxUnconfirmed(
        val `txid`: Txid,
        val `tx`: Transaction,
        val `oldBlockTime`: ConfirmationBlockTime?
    ) : WalletEvent() {
        override fun destroy() {
            Disposable.destroy(this.`txid`, this.`tx`, this.`oldBlockTime`)
        }
    }
    /**
     * The conflicts list goes to Disposable.destroy as a single argument, next to the txid and tx.
     */
    data class TxReplaced(
        val `txid`: Txid,
        val `tx`: Transaction,
        val `conflicts`: List<Conflict>
    ) : WalletEvent() {
        override fun destroy() {
            Disposable.destroy(this.`txid`, this.`tx`, this.`conflicts`)
        }
    }
    data class TxDropped(
        val `txid`: Txid,
        val `tx`: Transaction
    ) : WalletEvent() {
        override fun destroy() {
            Disposable.destroy(this.`txid`, this.`tx`)
        }
    }

    companion object
}

