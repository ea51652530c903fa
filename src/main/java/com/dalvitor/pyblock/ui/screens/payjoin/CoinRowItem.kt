/*
 * Renders one coin row, marked selected when its key is in the shared selected-key set.
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalvitor.pyblock.data.wallet.UtxoInfo

/** One selectable UTXO row, drawn inside the (recycled) coin-list LazyColumn. */
internal class CoinRowItem(
    private val items: List<UtxoInfo>,
    private val selectedKeys: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val u = items[index]
        val sel = u.key in selectedKeys.value
        // Keyed on u, so a recycled row that now shows a different coin gets a new toggle instead
        // of reusing the old coin's.
        val toggle = remember(u) { PayJoinSendCoinToggle(u, selectedKeys) }
        coinRow(u, sel, toggle)
    }
}
