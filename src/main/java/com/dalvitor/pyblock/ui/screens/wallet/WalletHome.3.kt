package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletActivityCache
import com.dalvitor.pyblock.data.wallet.WalletEvents
import kotlin.math.max

/**
 * Computes the home summary over all wallets and collects their unspent outputs
 * on the way. Each wallet's unspent set is memoised in [cache] against its
 * (tx-cache version, tip height) key, so repeated polls don't rescan.
 */
private suspend fun summarize(
    ctx: Context,
    vm: WalletViewModel,
    wallets: List<VanityWallet>,
    cache: HashMap<String, Pair<Long, List<UtxoInfo>>>,
): HomeSummary {
    var incoming = 0L
    val outgoingByTxid = HashMap<String, Long>() // net amount of each unconfirmed txid across wallets
    var balance = 0L
    val union = ArrayList<UtxoInfo>()
    var anyUtxos = false
    for (w in wallets) {
        val node = vm.node(w)
        // Incoming amount of this wallet's unconfirmed cached transactions.
        var txPending = 0L
        for (t in WalletActivityCache.cached(ctx, w.id)) {
            if (!t.confirmed) {
                if (t.net > 0) txPending += t.net
                // Summing net per txid lets a transfer between two listed wallets cancel out. Only
                // totals that stay negative count as outgoing below.
                outgoingByTxid[t.txid] = (outgoingByTxid[t.txid] ?: 0L) + t.net
            }
        }
        val others = incoming + txPending
        val prior = node.pendingSats
        val own = runCatching { node.changePendingSats() }.getOrDefault(0L)
        // Node-reported pending amount, never less than the cached incoming amount.
        val mine = max(prior + own, txPending)
        // Packs both values into one key, e.g. version 3 at height 840000 gives 30840000. Keys
        // stay distinct while heights remain below 10,000,000.
        val key = node.txCacheVersion * 10_000_000L + node.tipHeight
        incoming = others
        // Unspent outputs: served from the per-wallet memo when the key is unchanged,
        // else fetched and memoised.
        val cached = cache[w.id]
        val mine2 = if (cached != null && cached.first == key) cached.second
            else runCatching { node.unspentOutputs() }.getOrNull().also {
                if (it != null) cache[w.id] = key to it
            }
        if (mine2 != null) {
            anyUtxos = true
            union.addAll(mine2)
        }
        balance += mine
    }
    // Publish the collected coins.
    if (anyUtxos && union.isNotEmpty()) WalletEvents.coins(union)

    var outgoing = 0L
    for (v in outgoingByTxid.values) if (v < 0) outgoing += -v
    var locked = 0L
    for (u in union) if (u.immature && !u.frozen) locked += u.valueSats
    // Each wallet's amount already includes its cached incoming, so the incoming total is
    // subtracted here, floored at zero.
    return HomeSummary(
        incoming,
        outgoing,
        (balance - incoming).coerceAtLeast(0L),
        if (anyUtxos) union.size else null,
        locked,
    )
}
