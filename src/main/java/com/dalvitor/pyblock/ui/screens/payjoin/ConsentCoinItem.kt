/*
 * Draws the consent coin list by index. Each row compares its coin key with the single key held in
 * pickedKeyState, so at most one row shows as picked.
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalvitor.pyblock.data.wallet.UtxoInfo

class ConsentCoinItem(
    private val items: List<UtxoInfo>,
    private val pickedKeyState: MutableState<String?>,
) {

    // One row per candidate coin; tapping it picks the coin or clears the pick.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        val picked = pickedKeyState.value == info.key
        // remember(info) keeps one toggle per coin across recompositions until that coin changes.
        val onClick: () -> Unit = remember(info) { PayJoinConsentCoinToggle(info, pickedKeyState) }
        coinRow(info, picked, onClick)
    }
}
