package com.dalvitor.pyblock.data.wallet

/** One-shot receipt handoff: set once, then handed out a single time by consume(). */
object PendingReceipt {
    data class Data(val peer: String, val txid: String, val amountSats: Long?)
    @Volatile private var pending: Data? = null
    /**
     * A later set overwrites any receipt not yet consumed.
     */
    fun set(peer: String, txid: String, amountSats: Long?) { pending = Data(peer, txid, amountSats) }
    fun consume(): Data? = pending.also { pending = null }
}
