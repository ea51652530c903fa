package com.dalvitor.pyblock.data.wallet

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** Owns one [BdkNode] per wallet: starts them, keeps the focused one running, stops them all. */
object WalletSyncManager {
    private val nodes = ConcurrentHashMap<String, BdkNode>()
    @Volatile private var focused: String? = null

    /** The node of [w], made on first use. */
    fun getNode(ctx: Context, w: VanityWallet): BdkNode = nodes.getOrPut(w.id) { BdkNode(ctx.applicationContext, w) }

    /** Every stored wallet with its node. */
    fun nodesForAllWallets(ctx: Context): List<Pair<VanityWallet, BdkNode>> {
        WalletStore.ensureLoaded(ctx)
        return WalletStore.wallets.value.map { it to getNode(ctx, it) }
    }

    /** Starts [w]'s node and keeps it running while focused. */
    fun focus(ctx: Context, w: VanityWallet) {
        focused = w.id
        getNode(ctx, w).start()
    }

    fun unfocus() {
        focused = null
    }

    /** Starts the node of each of [wallets]. */
    fun scheduleAll(ctx: Context, wallets: List<VanityWallet>) {
        for (w in wallets) getNode(ctx, w).start()
    }

    /** Starts the nodes of every stored wallet. */
    fun resumeAll(ctx: Context) = scheduleAll(ctx, nodesForAllWallets(ctx).map { it.first })

    /** Stops every node. */
    fun stopAll() {
        for (n in nodes.values) n.stop()
    }

    /** Drops the node of a removed wallet. */
    internal fun forget(id: String) {
        nodes.remove(id)?.stop()
        if (focused == id) focused = null
    }
}
