/*
 * Calls unfocus on the wallet view model when the owning effect is disposed.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.DisposableEffectResult

class WalletDetailOnDispose(
    private val vm: WalletViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.unfocus()
    }
}
