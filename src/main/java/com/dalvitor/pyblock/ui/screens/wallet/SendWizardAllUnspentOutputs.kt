package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.State
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.data.wallet.VanityWallet

/** Every wallet's unspent outputs, gathered into one list. */
internal suspend fun allUnspentOutputs(
    wallets: State<List<VanityWallet>>,
    vm: WalletViewModel,
): List<UtxoInfo> {
    // Outputs keep wallet order, then each node's own order.
    val result = mutableListOf<UtxoInfo>()
    // The wallet list is read once when the loop starts; later changes to the State are not seen
    // mid-loop.
    for (wallet in wallets.value) {
        try {
            result += vm.node(wallet).unspentOutputs()
        } catch (_: Throwable) {
            // A wallet whose outputs can't be loaded contributes none.
        }
    }
    // Empty when there are no wallets or every load failed.
    return result
}
