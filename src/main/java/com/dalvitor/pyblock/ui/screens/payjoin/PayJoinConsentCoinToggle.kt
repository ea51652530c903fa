/*
 * Click handler for a consent coin row. It calls Haptics.tap, then toggles the pick in
 * pickedKeyState.
 */
package com.dalvitor.pyblock.ui.screens.payjoin

import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.wallet.UtxoInfo
import com.dalvitor.pyblock.ui.Haptics

internal class PayJoinConsentCoinToggle(
    private val utxo: UtxoInfo,
    private val pickedKeyState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        Haptics.tap()
        // Tapping the picked coin again clears the pick, while tapping any other coin replaces it.
        pickedKeyState.value = if (pickedKeyState.value == utxo.key) null else utxo.key
    }
}
