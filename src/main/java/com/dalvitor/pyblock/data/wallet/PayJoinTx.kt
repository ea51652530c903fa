package com.dalvitor.pyblock.data.wallet

/** The parts of a collaborative (PayJoin) transaction the wallet side contributes. */
object PayJoinTx {
    /** The coin the receiver adds to the sender's transaction, by its key (`txid:vout`). */
    data class ReceiverCoin(val key: String)
}
