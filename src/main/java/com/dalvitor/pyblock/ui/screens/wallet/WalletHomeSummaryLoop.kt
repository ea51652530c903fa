package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Keeps the wallet summary fresh every 5s: each pass computes it on [Dispatchers.IO], then publishes the result to
 *  [summary]. Runs until the coroutine is cancelled. */
internal suspend fun walletHomeSummaryLoop(
    context: Context,
    model: WalletViewModel,
    wallets: List<VanityWallet>,
    coinCache: HashMap<String, Pair<Long, List<UtxoInfo>>>,
    summary: MutableState<HomeSummary>,
) {
    while (true) {
        // The summary is computed off the main thread.
        val fresh = withContext(Dispatchers.IO) { summarize(context, model, wallets, coinCache) }
        // Publish after withContext returns, back on the caller's context.
        summary.value = fresh
        // Waiting after publishing shows the first summary at once, and each pass begins 5s after
        // the previous one finished.
        delay(5_000)
    }
}
