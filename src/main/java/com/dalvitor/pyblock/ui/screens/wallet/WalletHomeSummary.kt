package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet

/** Computes a single wallet summary; delegates to [summarize]. */
internal suspend fun walletHomeSummary(
    context: Context,
    model: WalletViewModel,
    wallets: List<VanityWallet>,
    coinCache: HashMap<String, Pair<Long, List<UtxoInfo>>>,
): HomeSummary = summarize(context, model, wallets, coinCache)
