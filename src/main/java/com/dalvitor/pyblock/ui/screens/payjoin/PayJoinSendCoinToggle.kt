/*
 * Click handler for a send coin row. After Haptics.tap, it adds this coin's key to
 * selectedKeysState, or removes it if it is already there.
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.Haptics

internal class PayJoinSendCoinToggle(
    private val utxo: UtxoInfo,
    private val selectedKeysState: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        Haptics.tap()
        // Builds a new set on each tap, so {A,B} tapped on B becomes {A}.
        selectedKeysState.value = if (utxo.key in selectedKeysState.value) {
            selectedKeysState.value - utxo.key
        } else {
            selectedKeysState.value + utxo.key
        }
    }
}
